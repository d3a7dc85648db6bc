/*
 * Runs on the IntentService worker thread. It downloads each URL in the photos extra into a fresh
 * share file, then opens the system share chooser for the files that were saved: one file gives an
 * ACTION_SEND chooser, several give ACTION_SEND_MULTIPLE, and none gives a toast instead. Files
 * are exposed as content URIs through FileProvider with the prov_auth authority.
 */
package at.garmevan.fanplayphotogram;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Request;
import okhttp3.Response;
import okio.Okio;
import okio.Sink;

public class SharingService extends IntentService {
    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(SharingService.class);

    public SharingService() {
        super("sharing servie");
    }

    private ArrayList<File> downloadPhotos(ArrayList<String> photos) {
        PhotogrammApplication app = PhotogrammApplication.get(this);
        // Clears files kept from the previous share before this batch creates new ones.
        app.clearStorage();
        ArrayList<File> downloadedFiles = new ArrayList<>();
        // download the requested images one by one, each into its own file
        for (String photoBaseUrl: photos) {
            logger.debug("downloading {}", photoBaseUrl);
            Request request = new Request.Builder().url(photoBaseUrl)
                    .header("Authorization", "X-Device").get().build();
            // try-with-resources closes the response, releasing its connection, even when copying
            // the body fails or the loop continues.
            try (Response resp = app.getHttpClient().newCall(request).execute()) {
                // Failed responses, a null share file and IOExceptions are logged and skipped, so
                // the returned list can be shorter than photos or even empty.
                if (resp.isSuccessful()) {
                    File shareFile = app.newShareImageFile();
                    if (shareFile == null) {
                        logger.error("could not get share file");
                        continue;
                    }
                    logger.debug("storing image in file {}", shareFile);
                    try (Sink out = Okio.sink(shareFile)) {
                        resp.body().source().readAll(out);
                    }
                    downloadedFiles.add(shareFile);
                }
                else {
                    logger.error("problem to download {}", photoBaseUrl);
                }
            } catch (IOException ioe) {
                logger.warn("failure to download {}", photoBaseUrl, ioe);
            }
        }
        return downloadedFiles;
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // For example, three URLs where one returns an error response yield two files, which leads
        // to the multiple-share branch.
        ArrayList<File> downloads = downloadPhotos(intent.getStringArrayListExtra("photos"));

        Intent result;
        // sharing a single image is a little different as sharing a bunch of photos
        if (downloads.size() == 1) {
            result = new Intent();
            result.setAction(Intent.ACTION_SEND);
            // A content URI rather than a file path is needed so the receiving app can read a file
            // that lives in this app's storage.
            Uri photoUri = FileProvider.getUriForFile(this, getString(R.string.prov_auth), downloads.get(0));
            result.putExtra(Intent.EXTRA_STREAM, photoUri);
            result.setType("image/jpeg");
            result = Intent.createChooser(result, "Share Image");
        }
        else if (downloads.size() > 1) {
            ArrayList<Uri> photosUris = new ArrayList<>(downloads.size());
            for (File f: downloads) {
                photosUris.add(FileProvider.getUriForFile(this, getString(R.string.prov_auth), f));
            }
            result = new Intent();
            result.setAction(Intent.ACTION_SEND_MULTIPLE);
            result.setType("image/jpeg");
            result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photosUris);
            result = Intent.createChooser(result, "Share Images");
        }
        else {
            // nothing found to share
            Toast.makeText(this, "sharing problem", Toast.LENGTH_LONG).show();
            return;
        }
        // started from a service, so the chooser needs its own task
        result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // actually start the share dialog
        startActivity(result);
    }
}
