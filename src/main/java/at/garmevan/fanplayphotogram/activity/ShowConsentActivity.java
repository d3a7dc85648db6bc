/*
 * Displays the bundled consent document in a WebView under a toolbar.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import at.garmevan.fanplaypg2.R;

public class ShowConsentActivity extends AppCompatActivity
{
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_legal );
		setSupportActionBar( ( Toolbar ) findViewById( R.id.toolbar ) );
		getSupportActionBar().setDisplayHomeAsUpEnabled( true );

		WebView browser = ( WebView ) findViewById( R.id.webview );
		browser.loadUrl( "file:///android_asset/" + getString( R.string.consent_doc ) );
	}
}
