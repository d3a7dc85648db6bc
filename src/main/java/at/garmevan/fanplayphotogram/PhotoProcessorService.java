/*
 * Keeps a queue of raw photos, persisted in the "processing" preferences, and turns each into an
 * ad photo with AdOverlayProcessor before handing it to UploadService. Every intent may first
 * enqueue a new file and then works through the whole queue, so an intent without data acts as a
 * retry trigger. Items that fail transiently stay queued for a later run. Finished items and items
 * that fail in any other way are removed, and the queue is saved after each one. Nothing is
 * processed while the device is offline.
 */
package at.garmevan.fanplayphotogram;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhotoProcessorService extends IntentService {

    private Logger logger = LoggerFactory.getLogger(PhotoProcessorService.class);

    private UploadQueue queue;
    private PhotogrammApplication application;

    public PhotoProcessorService() {
        super("photo processor");
        logger.debug("new instance created");
    }

    private void processAllImages() {
        Set<String> queueSet = queue.getQueue();

        if (queueSet.isEmpty()) {
            logger.info("nothing to process");
            return;
        }

        logger.debug("{} items in the processing queue", queueSet.size());

        // no network -> do not process images
        if (!application.isOnline()) {
            logger.info("no network");
            return;
        }

        // The loop iterates the original set while removals go to this copy. The copy is written
        // back after every item, so handled items are not repeated if a run stops partway.
        Set<String> workingQueue = new HashSet<>(queueSet);
        for (String item : queueSet) {
            // Items have the form eventId|x|path, and the limit of 3 keeps any further pipe inside
            // the path. For example, "12|0|/a|b.jpg" gives event 12 and file /a|b.jpg. The middle
            // field is not read here; the campaign id comes from the processor.
            String parts[] = item.split("\\|", 3);
            long eventId = Long.parseLong(parts[0]);
            long campId;
            File samplePhoto = new File(parts[2]);
            PhotoOverlayProcessor processor = new AdOverlayProcessor(application, eventId, samplePhoto);
            try {
                campId = processor.getCampId();
                // A null result still removes the item from the queue, but the raw photo is
                // neither deleted nor uploaded.
                File adPhoto = processor.process(null);

                if (adPhoto != null) {
                    // remove sample
                    boolean success = samplePhoto.delete();
                    if (!success) {
                        logger.error("could not delete raw photo {}", samplePhoto);
                    }

                    startUpload(eventId, campId, adPhoto);
                }

                workingQueue.remove(item);
                queue.saveQueue(workingQueue);
            } catch (TransientException te) {
                logger.info("photo processing of {} failed, will be retried later", samplePhoto, te);
            }
            catch (Exception e) {
                logger.warn("photo processing of {} permanently failed", samplePhoto, e);

                // remove sample
                boolean success = samplePhoto.delete();
                if (!success) {
                    logger.error("could not delete raw photo {}", samplePhoto);
                }

                workingQueue.remove(item);
                queue.saveQueue(workingQueue);
            }
        }
    }

    private void startUpload(long eventId, long campId, File adPhoto) {
        Intent uploadIntent = new Intent(this, UploadService.class);
        uploadIntent.setData(Uri.fromFile(adPhoto));
        uploadIntent.putExtra("event", eventId);
        uploadIntent.putExtra("campaign", campId);
        startService(uploadIntent);
    }

    @Override
    public void onCreate() {
        logger.debug("onCreate called");
        super.onCreate();
        SharedPreferences prefs = getSharedPreferences("processing", MODE_PRIVATE);
        queue = new UploadQueue(prefs);
        application = PhotogrammApplication.get(this);
    }

    @Override
    public void onDestroy() {
        logger.debug("onDestroy called");
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            logger.debug("process called with null intent");
            return;
        }

        Uri image = intent.getData();

        if (image != null) {
            if (ContentResolver.SCHEME_FILE.equals(image.getScheme())) {
                // Only file URIs without an authority are queued, under the current event's id
                // with 0 in the middle field.
                if (TextUtils.isEmpty(image.getAuthority())) {
                    // add new task to queue
                    queue.enqueue(application.getCurrentEvent().getId(), 0, image.getPath());
                }
            }
        }

        logger.debug("process all pending images");
        try {
            processAllImages();
        }
        catch (Exception en) {
            logger.info("exception during processAllImages", en);
        }
    }
}
