/*
 * Hands out fresh file names for images to be shared, inside a cache folder under the app's
 * external files directory, and empties that folder on request. Both public methods resolve the
 * folder again on each call, so each call handles a null folder on its own.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShareImageCache {
    private Logger logger = LoggerFactory.getLogger(ShareImageCache.class);

    private Context context;

    public ShareImageCache(Context context) {
        this.context = context;
    }

    /**
     * mkdirs creates the folder on first use and does nothing when it already exists. The null
     * check covers external storage being unavailable.
     */
    private File getCacheDirectory() {
        File cacheDir = context.getExternalFilesDir("cache");
        if (cacheDir != null) {
            cacheDir.mkdirs();
        }

        return cacheDir;
    }

    /**
     * Returns null when external storage is unavailable. The file is only named here, not created,
     * e.g. share_image_<nano time>.jpeg.
     */
    public File newShareImageFile() {
        File cacheDir = getCacheDirectory();
        if (cacheDir == null) {
            return null;
        }

        return new File(cacheDir, "share_image_" + System.nanoTime() + ".jpeg");
    }

    /**
     * Deletes only the files listed directly in the folder. A failed delete is logged and the loop
     * goes on with the next file.
     */
    public void clearCache() {
        File cacheDir = getCacheDirectory();
        if (cacheDir != null) {
            for (File file : cacheDir.listFiles()) {
                logger.info("deleting file {}", file);
                if (! file.delete()) {
                    logger.error("delete failed {}", file);
                }
            }
        }
    }
}
