/*
 * Hosts the winner detail screen. It creates a WinnerViewModel using the application's sync
 * manager as the factory and exposes it through ViewModelOwner. On first creation, it passes the
 * photo id from the launching intent to the fragment declared in the layout.
 */
package at.garmevan.fanplayphotogram.activity;

import android.arch.lifecycle.ViewModelProvider;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.photo.ViewModelOwner;
import at.garmevan.fanplayphotogram.photo.WinnerViewModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinnerDetailActivity extends AppCompatActivity implements ViewModelOwner
{
	private static final Logger logger = LoggerFactory.getLogger( WinnerDetailActivity.class );

	private PhotogrammApplication app;
	private WinnerViewModel viewModel;

	private long photoId;

	private void initViewModel( )
	{
		// The view model is scoped to this activity, so the provider returns the same instance
		// after a configuration change instead of building a new one.
		viewModel = new ViewModelProvider( this, app.getViewModelFactory( ) ).get( WinnerViewModel.class );
	}

	@Override
	public WinnerViewModel getViewModel( )
	{
		return viewModel;
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		logger.debug( "onCreate called" );
		setContentView( R.layout.activity_winner_detail );

		setSupportActionBar( (Toolbar) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		app = PhotogrammApplication.get( this );
		initViewModel();

		WinnerDetailFragment fragment = (WinnerDetailFragment)
				getSupportFragmentManager().findFragmentById( R.id.content );

		// Runs only on first creation; the photo extra defaults to 0 when missing, and after
		// recreation photoId is not restored and stays 0.
		if ( savedInstanceState == null )
		{
			Intent intent = getIntent( );
			photoId = intent.getLongExtra( "photo", 0 );
			logger.debug( "requested itemId: {}", photoId );

			fragment.setItemId( photoId );
		}
	}
}
