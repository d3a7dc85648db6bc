/*
 * Shows the about page: a screen whose toolbar offers up navigation, and a WebView that renders a
 * bundled HTML asset whose file name comes from a string resource, so resource qualifiers can pick
 * the file.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import at.garmevan.fanplaypg2.R;

public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/" + getString(R.string.about_doc));
    }
}
