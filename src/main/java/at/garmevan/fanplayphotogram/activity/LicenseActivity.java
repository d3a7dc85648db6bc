/*
 * Shows a license document from the app's assets in a WebView under a toolbar with an up button.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import at.garmevan.fanplaypg2.R;

public class LicenseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_legal);

		Toolbar myToolbar = findViewById(R.id.toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = findViewById(R.id.webview);
		// The asset file name comes from a string resource, so each locale can point at its own
		// document.
		webView.loadUrl("file:///android_asset/" + getString(R.string.license_doc));
	}
}
