/*
 * Takes one photo through an external camera app and hands the saved file to
 * PhotoProcessorService. onStart starts the capture unless state shows one has already begun.
 * Missing camera or storage permissions are requested first, and the capture is retried once they
 * are granted. The camera writes to a file in the public Pictures folder, shared through a
 * FileProvider URI. onActivityResult then either starts processing or returns to the gallery, and
 * the activity finishes.
 */
package at.garmevan.fanplayphotogram.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotoProcessorService;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TakePhotoActivity extends AppCompatActivity
{
	private Logger logger = LoggerFactory.getLogger( TakePhotoActivity.class );

	private File photoFile;

	/**
	 * 0 means capture has not started and 1 means it has; the value is saved in
	 * onSaveInstanceState so a recreated activity does not open the camera a second time.
	 */
	private byte state = 0;

	@TargetApi( Build.VERSION_CODES.M )
	private boolean hasPermission( String perm )
	{
		// Before Android M, permissions are granted at install time, so only newer versions check
		// at runtime.
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| checkSelfPermission( perm ) == PackageManager.PERMISSION_GRANTED;
	}

	private Uri createPhotoUri()
	{
		// The current time in milliseconds makes each name unique, as in postcard_<millis>.jpeg;
		// photoFile keeps the path because onActivityResult reads the photo from it, not from the
		// result intent.
		String fileName = "postcard_" + System.currentTimeMillis() + ".jpeg";
		photoFile = new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ), fileName );
		return FileProvider.getUriForFile( this, getString( R.string.prov_auth ), photoFile );
	}

	@TargetApi( Build.VERSION_CODES.M )
	public void startCameraCapture()
	{
		// Set before the permission check, so a later onStart, such as one after the permission
		// dialog, does not start another capture.
		state = 1;

		if ( hasPermission( Manifest.permission.CAMERA )
				&& hasPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) )
		{
			Uri photoUri = createPhotoUri();

			Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			intent.putExtra( MediaStore.EXTRA_OUTPUT, photoUri );

			// grant access to the output uri to every matching camera app
			for ( ResolveInfo res : getPackageManager().queryIntentActivities( intent,
					PackageManager.MATCH_DEFAULT_ONLY ) )
			{
				// A FileProvider URI can only be opened by apps that have been granted access, so
				// every activity that can handle the capture intent gets read and write rights.
				grantUriPermission( res.activityInfo.packageName, photoUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
			}

			logger.debug( "start image capture: {}", intent );

			// Request code 1 is also used for the permission request; the two results arrive
			// through different callbacks, so they do not clash.
			startActivityForResult( intent, 1 );
		}
		else
		{
			requestPermissions( new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE },
					1 );
		}
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		if ( requestCode == 1 )
		{
			// One denied permission ends the activity; the capture is retried only when every
			// permission is granted.
			for ( int result : grantResults )
			{
				if ( result != PackageManager.PERMISSION_GRANTED )
				{
					logger.warn( "did not get all required permissions to take photos" );
					finish();
					return;
				}
			}

			logger.debug( "permissions granted" );
			startCameraCapture();
		}
		else
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// On success the file is passed as a file URI to the processing service; the activity then
		// finishes below.
		if ( requestCode == 1 && resultCode == RESULT_OK )
		{
			// pass fileUri to processor service
			Intent procIntent = new Intent( this, PhotoProcessorService.class );
			procIntent.setData( Uri.fromFile( photoFile ) );
			startService( procIntent );

			Toast.makeText( this, R.string.msg_processing, Toast.LENGTH_LONG ).show();
		}
		else if ( requestCode == 1 )
		{
			// capture was cancelled -> back to the gallery
			Intent intent = new Intent( this, GalleryActivity.class );
			// FLAG_ACTIVITY_CLEAR_TOP brings back an existing gallery instance and removes the
			// activities stacked above it.
			intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity( intent );
		}
		else
		{
			// Results for other request codes leave the activity open.
			return;
		}

		finish();
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		logger.debug( "onCreate called" );
		setContentView( R.layout.activity_take_photo );

		setSupportActionBar( ( Toolbar ) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		if ( savedInstanceState != null )
		{
			// Restores the capture state and photo path written by onSaveInstanceState; the path
			// key is absent if no file had been created yet.
			state = savedInstanceState.getByte( "PGA_STATE", ( byte ) 0 );
			String photo = savedInstanceState.getString( "PGA_RAW" );
			photoFile = photo != null ? new File( photo ) : null;
		}

		logger.debug( "created in state {}", state );
		logger.debug( "raw photo: {}", photoFile );
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		logger.debug( "onStart called" );

		if ( state <= 0 )
		{
			// capture not started yet -> start capture
			startCameraCapture();
		}
	}

	@Override
	protected void onDestroy()
	{
		logger.debug( "onDestroy called" );
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		logger.debug( "onSaveInstanceState called" );
		super.onSaveInstanceState( outState );
		outState.putByte( "PGA_STATE", state );
		// Saved only once a file exists; before the first capture, photoFile is still null.
		if ( photoFile != null )
		{
			outState.putString( "PGA_RAW", photoFile.getAbsolutePath() );
		}
	}
}
