package at.garmevan.fanplayphotogram;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Drains a persisted upload queue, one intent at a time on the service worker thread.
 */
public class UploadService extends IntentService {
    private static final int UPLOAD_SUCCESS = 0;
    private static final int UPLOAD_FAILURE = 1;
    private static final int UPLOAD_RETRY = 2;

    private PhotogrammApplication app;
    private UploadQueue uploadQueue;
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(UploadService.class);
    public static final MediaType JPEG_MEDIA_TYPE = MediaType.parse("image/jpeg");

    public UploadService() {
        super("Upload");
    }

    // uploads a single file and returns one of UPLOAD_x constants
    private int uploadFile(long eventId, long campaignId, File file) {
        if (!file.exists()) {
            logger.error("image file {} does not exist", file);
            return UPLOAD_FAILURE;
        }

        // For example event 5 and campaign 7 give serverUrl + "ev/5/7/upload".
        String serverUrl = app.getServerUrl() + "ev/" + eventId + "/" + campaignId + "/upload";
        logger.info("upload {} to {}", file, serverUrl);
        OkHttpClient client = app.getHttpClient();
        Request request = new Request.Builder().url(serverUrl)
                .header("Authorization", "X-Device")
                .post(RequestBody.create(JPEG_MEDIA_TYPE, file)).build();
        // filter out errors, like file not found etc
        Response resp;
        try {
            resp = client.newCall(request).execute();
        } catch (Exception e) {
            logger.warn("problem to upload image {}", file, e);
            return UPLOAD_RETRY;
        }

        // Any non-success status is retried later, so a request the server always rejects stays
        // queued.
        if (!resp.isSuccessful()) {
            logger.error("could not upload image, {}", resp);
            resp.close();
            return UPLOAD_RETRY;
        }

        try {
            // Reading the body also closes it, so the success path needs no explicit close.
            String respContent = resp.body().string();
            logger.debug("image upload successful: {}", respContent);
            return UPLOAD_SUCCESS;
        } catch (Exception e) {
            logger.info("could not read upload response", e);
            resp.close();
            return UPLOAD_RETRY;
        }
    }

    // tries to upload a single item from the upload queue
    // returns one of UPLOAD_x constants
    private int uploadEntry(String entry) {
        // parse entry, entries are in the form: eventId|campaignId|file
        try {
            // Limit 3 keeps any '|' inside the path in parts[2]; for example "5|7|/a|b.jpg" gives
            // path "/a|b.jpg".
            String parts[] = entry.split("\\|", 3);
            long eventId = Long.parseLong(parts[0]);
            long campaignId = Long.parseLong(parts[1]);
            File file = new File(parts[2]);

            int uploadResult = uploadFile(eventId, campaignId, file);

            // delete file when upload was successful or permanent upload failure
            if (uploadResult != UPLOAD_RETRY) {
                boolean deleteResult = file.delete();
                logger.debug("deleted {} with result {}", file, deleteResult);
            }
            return uploadResult;
        }
        catch (Throwable t) {
            logger.info("something weird happened during upload", t);
            return UPLOAD_RETRY;
        }
    }

    // makes sure the queue get emptied by uploading images.
    // transfer only if the current network offers this.
    private void uploadAllFiles() {
        Set<String> queue = uploadQueue.getQueue();
        if (queue.isEmpty()) {
            logger.info("nothing to upload");
            return;
        }

        logger.debug("{} items in the queue", queue.size());

        if (!app.isOnline()) {
            logger.info("no network");
            return;
        }

        // upload only on wifi or if upload via mobile data is enabled
        if (!(app.isOnWifi() ||
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("pref_mobileUpload", true))) {
            logger.info("upload via mobile data not enabled");
            return;
        }

        boolean uploadPerformed = false;

        // iterate over all queue entries, changes are done on a copy of the queue
        Set<String> newQueue = new HashSet<>(queue);
        for (String item: queue) {
            int uploadResult = uploadEntry(item);
            switch (uploadResult) {
                // successful upload, remove entry from queue and save updated list
                case UPLOAD_SUCCESS:
                    logger.info("upload of {} successful", item);
                    newQueue.remove(item);
                    // Saved after every success, so a crash mid-loop loses no finished upload.
                    uploadQueue.saveQueue(newQueue);
                    uploadPerformed = true;
                    break;
                // permanent problem (e.g. file not found), remove entry from queue
                case UPLOAD_FAILURE:
                    logger.error("upload of {} permanently failed", item);
                    newQueue.remove(item);
                    uploadQueue.saveQueue(newQueue);
                    break;
                // no problem but retry, keep this entry
                case UPLOAD_RETRY:
                    logger.info("upload of {} postponed", item);
                    break;
                // something strange happened, keep entry but log a message
                default:
                    logger.error("illegal upload result");
            }
        }

        // if we've successfully uploaded at least one file, notify all
        // interested parties.
        if (uploadPerformed) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("at.garmevan.uploaded"));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        uploadQueue = new UploadQueue(getSharedPreferences("upload", MODE_PRIVATE));
        app = PhotogrammApplication.get(this);
    }

    @Override
    protected void onHandleIntent(Intent data) {
        if (data == null) {
            logger.debug("upload called with null intent");
            return;
        }

        // adds the item to the upload queue
        Uri imagePath = data.getData();
        if (imagePath != null) {
            // Missing extras default to event 1 and campaign 0.
            uploadQueue.enqueue(data.getLongExtra("event", 1), data.getLongExtra("campaign", 0), imagePath.getPath());
        }

        logger.debug("upload all pending images");
        try {
            // Runs on every intent, even without new data, so it also retries the backlog.
            uploadAllFiles();
        } catch (Exception e) {
            logger.info("exception during uploadAllFiles", e);
        }
    }
}
