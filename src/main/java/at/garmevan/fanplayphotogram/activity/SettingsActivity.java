/*
 * Shows the settings screen: it inflates the settings layout, installs the layout's toolbar as the
 * action bar, and fills in the version label.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;

public class SettingsActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_settings );
		setSupportActionBar( ( Toolbar ) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		TextView version = ( TextView ) findViewById( R.id.version );
		// The label text comes from a format string resource, with the version string passed in as
		// its argument.
		version.setText( getString( R.string.msg_version, "3.0.3" ) );
	}
}
