/*
 * Takes images shared from other apps through SEND or SEND_MULTIPLE intents, copies each into app
 * storage on a background thread, starts PhotoProcessorService for every copy that succeeds, and
 * then opens the gallery. If storage permission is missing, the URIs wait in pendingUris until the
 * permission result arrives, and the import goes on from there. Any other intent goes straight to
 * the gallery without importing anything.
 */
package at.garmevan.fanplayphotogram.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotoProcessorService;
import at.garmevan.fanplayphotogram.PhotogrammApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExternalPhotoActivity extends AppCompatActivity {
	private final static Logger LOG = LoggerFactory.getLogger(ExternalPhotoActivity.class);
	/**
	 * Holds shared URIs between the permission request and onRequestPermissionsResult; it is
	 * cleared once the import has started.
	 */
	private Uri[] pendingUris;

	private void importImages(Uri... uris) {
		if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Request code 1 is the value onRequestPermissionsResult checks to resume the import.
			requestPermissions(
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					1);
			pendingUris = uris;
		} else {
			new ImportTask().execute(uris);
		}
	}

	@TargetApi(Build.VERSION_CODES.M)
	private boolean hasPermission(String perm) {
		// Before Android M, permissions are granted at install time, so the check passes at once.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
				checkSelfPermission(perm) == PackageManager.PERMISSION_GRANTED);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LOG.debug("onCreate called");
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		setContentView(R.layout.activity_external_photo);
		if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("image/")) {
			Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
			LOG.debug("received an image {}", imageUri);
			importImages(imageUri);
			return;
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
			List<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
			LOG.debug("received multiple imagea {}");
			importImages(imageUris.toArray(new Uri[imageUris.size()]));
			return;
		}

		LOG.debug("not a SEND or SEND_MULTIPLE action, opening gallery");

		Intent galleryIntent = new Intent(this, GalleryActivity.class);
		galleryIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(galleryIntent);
		// Finishing removes this activity, so pressing back does not return to it.
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 1) {
			for (int i : grantResults) {
				// If any requested permission is denied, the activity closes without importing.
				if (i != PackageManager.PERMISSION_GRANTED) {
					LOG.warn("did not get all required permissions to import photos");
					finish();
					return;
				}
			}
			LOG.debug("permissions granted");
			new ImportTask().execute(pendingUris);
			pendingUris = null;
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	private class ImportTask extends AsyncTask<Uri, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Uri... uris) {
			PhotogrammApplication photogrammApplication = PhotogrammApplication.get(ExternalPhotoActivity.this);
			// clearStorage runs once, before any image is copied.
			photogrammApplication.clearStorage();
			boolean hasError = false;
			for (Uri uri : uris) {
				// Every URI gets its own new target from newShareImageFile, so no copy writes over
				// the one before.
				File target = photogrammApplication.newShareImageFile();
				boolean error = false;
				try (InputStream in = photogrammApplication.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(target)) {
					byte[] buf = new byte[8192];
					int len;
					// Copies in 8 KB chunks until read returns -1 at the end of the stream;
					// try-with-resources closes both streams even on failure.
					while ((len = in.read(buf)) > 0) {
						out.write(buf, 0, len);
					}
				} catch (IOException e) {
					// A failed URI is logged and skipped, and the loop goes on with the next one.
					LOG.info("could not import image", e);
					error = true;
				}
				// OR-ing the flags means that one failure among many makes the whole result true.
				hasError |= error;
				if (!error) {
					// Only fully copied files reach the processing service, as a file URI in the
					// intent data.
					Intent intent = new Intent(photogrammApplication, PhotoProcessorService.class);
					intent.setData(Uri.fromFile(target));
					startService(intent);
				}
			}
			return hasError;
		}

		@Override
		protected void onPostExecute(Boolean hasError) {
			// The error toast is shown before leaving, but the gallery opens in either case.
			if (hasError) {
				Toast.makeText(ExternalPhotoActivity.this, R.string.msg_import_error, Toast.LENGTH_LONG).show();
			}
			Intent intent = new Intent(ExternalPhotoActivity.this, GalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			ExternalPhotoActivity.this.finish();
		}
	}
}
