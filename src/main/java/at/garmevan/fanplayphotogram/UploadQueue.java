package at.garmevan.fanplayphotogram;

import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Queue of "eventId|campaignId|path" strings persisted as a string set; duplicate entries collapse
 * into one.
 */
public class UploadQueue {
    private SharedPreferences prefs;
    private org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(UploadQueue.class);

    public UploadQueue(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    // ask the preferences for the current set of queue items
    // changes to the set will not change the shared preferences
    public Set<String> getQueue() {
        // The shared preferences set must not be modified in place, so callers only ever get a
        // copy.
        Set<String> entry = prefs.getStringSet("queue", null);
        if (entry == null) {
            logger.debug("queue is null");
        }
        else {
            logger.debug("read queue with {} entries", entry.size());
        }
        // must not return entry, as this is shared.
        return (entry == null) ? new HashSet<String>() : new HashSet<>(entry);
    }

    // enqueues a new item to be transferred
    public void enqueue(long eventId, long campaignId, String path) {
        // add entry to upload queue and persist it
        logger.debug("add image {} for upload", path);
        Set<String> queue = getQueue();
        // format: eventId|campaignId|path
        queue.add(String.format(Locale.US, "%d|%d|%s", eventId, campaignId, path));

        saveQueue(queue);
    }

    public void saveQueue(Set<String> queue) {
        // commit writes synchronously and reports failure; on failure the old queue stays
        // persisted.
        if (!prefs.edit().putStringSet("queue", queue).commit()) {
            logger.error("upload queue could not be stored");
            return;
        }
        logger.debug("queue with {} entries persisted", queue.size());

    }
}
