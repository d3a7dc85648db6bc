/*
 * Holds app start-up until two conditions are met: the license terms are accepted and the device
 * is registered. Then it routes to the first screen. On a first run, onCreate starts registration
 * on a background task while the license page is shown. The task's result and the accept button
 * can arrive in either order, so whichever comes second uses the shared flags to call
 * continueIfRegistered. startNextScreen then picks login, event check-in, event list, gallery or
 * camera from the application state, and finishes this activity.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.RegisterDeviceRequest;
import at.garmevan.fanplayphotogram.model.RegisterDeviceResponse;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit2.Call;
import retrofit2.Response;

public class StartupActivity extends AppCompatActivity
{
	private static final Logger logger = LoggerFactory.getLogger( StartupActivity.class );

	private PhotogrammApplication app;
	private ProgressBar progressBar;
	private View acceptForm;

	/**
	 * Set together with registrationSuccess when the background task reports back, or set at once
	 * in onCreate when the device was registered in an earlier run.
	 */
	private boolean registrationDone;
	private boolean registrationSuccess;
	/**
	 * True once the terms are accepted, either before this launch or through the accept button;
	 * onRegistrationDone only moves on when this is set.
	 */
	private boolean licenseAccepted;

	/**
	 * Called from onPostExecute on the main thread; if the user has not accepted yet, the stored
	 * result is used later by the accept button's handler.
	 */
	private void onRegistrationDone( boolean success )
	{
		registrationDone = true;
		registrationSuccess = success;

		if ( licenseAccepted )
		{
			continueIfRegistered();
		}
	}

	/**
	 * The checks run in order. Without a login nothing else applies. A pending message text
	 * becomes the event code for check-in and is cleared so it is used only once. Only when a
	 * current event exists does the pref_StartUp preference choose between gallery and camera.
	 */
	private void startNextScreen()
	{
		Intent intent;

		if ( !app.isLoggedIn() )
		{
			intent = new Intent( this, LoginActivity.class );
			startActivity( intent );
		}
		else if ( app.getMessageText() != null )
		{
			intent = new Intent( this, EventCheckinActivity.class );
			intent.putExtra( "event_code", app.getMessageText() );
			app.setMessageText( null );
			startActivity( intent );
		}
		else if ( app.getCurrentEvent() == null )
		{
			intent = new Intent( this, EventListActivity.class );
			startActivity( intent );
		}
		else
		{
			String startPref = PreferenceManager.getDefaultSharedPreferences( this ).getString( "pref_StartUp", "gallery" );
			if ( "gallery".equals( startPref ) )
			{
				intent = new Intent( this, GalleryActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity( intent );
			}
			else if ( "camera".equals( startPref ) )
			{
				// stack the gallery below the photo screen

				intent = new Intent( this, GalleryActivity.class );
				intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				Intent take = new Intent( this, TakePhotoActivity.class );
				startActivities( new Intent[] { intent, take } );
			}
			else
			{
				// An unknown preference value starts no screen, but the activity still finishes
				// below.
				logger.error( "unknown startup option {}", startPref );
			}
		}

		finish();
	}

	private void startRegistration()
	{
		new RegisterDeviceTask().execute();
	}

	/**
	 * Reached only after registration has finished and the terms are accepted; a failed
	 * registration ends start-up with a message instead of moving on.
	 */
	private void continueIfRegistered()
	{
		if ( registrationSuccess )
		{
			startNextScreen();
		}
		else
		{
			Toast.makeText( this, "could not initialize - try again later", Toast.LENGTH_LONG ).show();
			finish();
		}
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		app = PhotogrammApplication.get( this );

		if ( !app.isOnline() )
		{
			Toast.makeText( this, R.string.not_connected, Toast.LENGTH_LONG ).show();
		}

		if ( app.isTermsAccepted() && app.isRegistered() )
		{
			// app was already used
			startNextScreen();
			// Returning before setContentView means returning users never get the license layout
			// or the button handlers.
			return;
		}
		else if ( !app.isRegistered() )
		{
			startRegistration();
		}
		else
		{
			// device is already registered
			// -> no action necessary
			registrationDone = true;
			registrationSuccess = true;
		}

		setContentView( R.layout.activity_startup );
		acceptForm = findViewById( R.id.accept_form );
		WebView browser = ( WebView ) findViewById( R.id.webview );
		progressBar = ( ProgressBar ) findViewById( R.id.registration_progress );

		// If the terms were accepted earlier but registration is still pending, the form is hidden
		// and progress is shown, so onRegistrationDone can move on by itself.
		if ( app.isTermsAccepted() )
		{
			acceptForm.setVisibility( View.GONE );
			progressBar.setVisibility( View.VISIBLE );
			licenseAccepted = true;
		}
		else
		{
			browser.loadUrl( "file:///android_asset/" + getString( R.string.license_doc ) );
			licenseAccepted = false;
		}

		// The acceptance is stored first. If registration has already finished, its result is
		// applied now; otherwise the flag leaves that step to onRegistrationDone.
		findViewById( R.id.accept_button ).setOnClickListener( view -> {
			app.setTermsAccepted( true );
			if ( registrationDone )
			{
				continueIfRegistered();
			}
			else
			{
				// license accepted, but still waiting for registration
				acceptForm.setVisibility( View.GONE );
				progressBar.setVisibility( View.VISIBLE );
				licenseAccepted = true;
			}
		} );

		// Declining stores the refusal and closes start-up without moving to another screen.
		findViewById( R.id.decline_button ).setOnClickListener( view -> {
			app.setTermsAccepted( false );
			finish();
		} );
	}

	private class RegisterDeviceTask extends AsyncTask<Void, Void, Boolean>
	{
		private Logger logger = LoggerFactory.getLogger( RegisterDeviceTask.class );

		protected Boolean doRegistration( Void... args )
		{
			// A fresh random instance id is made on each attempt; it is stored only after a
			// successful response, together with the server's device token.
			String instanceId = UUID.randomUUID().toString();
			logger.info( "start registration for {}", instanceId );

			RegisterDeviceRequest deviceInfo = new RegisterDeviceRequest();
			deviceInfo.setInstid( instanceId );

			String regId = FirebaseInstanceId.getInstance().getToken();
			logger.debug( "got firebase token" );
			deviceInfo.setRegid( regId );
			deviceInfo.setDevtype( "And" );

			Call<RegisterDeviceResponse> request = app.getApi().registerDevice( deviceInfo );
			try
			{
				// execute() blocks until the server answers, which is acceptable here because
				// doInBackground runs off the main thread.
				Response<RegisterDeviceResponse> response = request.execute();
				if ( response.isSuccessful() )
				{
					String token = response.body().getDeviceToken();
					app.saveRegistration( instanceId, token );
					logger.info( "registration response received" );
					return true;
				}
				else
				{
					logger.error( "registration unsuccessful {}", response.errorBody().string() );
				}
			}
			catch ( IOException e )
			{
				logger.info( "registration failed", e );
			}

			return false;
		}

		@Override
		protected Boolean doInBackground( Void... args )
		{
			return doRegistration( args );
		}

		protected void onRegistrationResult( Boolean success )
		{
			onRegistrationDone( success );
		}

		/**
		 * AsyncTask delivers this on the main thread, so the activity's flags are only changed
		 * there.
		 */
		@Override
		protected void onPostExecute( Boolean success )
		{
			onRegistrationResult( success );
		}
	}
}
