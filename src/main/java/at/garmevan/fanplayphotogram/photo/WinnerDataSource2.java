package at.garmevan.fanplayphotogram.photo;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.model.ListResponse;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import b.l;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Loads winner photos keyed by id. loadState tracks every load, while initialLoadState tracks only
 * the first. A failed load stores a retry action that repeats it with the same params and
 * callback.
 */
public class WinnerDataSource2 extends android.arch.b.e<Long, PhotoGalleryItem> {

    private static final org.slf4j.b_2 logger = org.slf4j.c.a(WinnerDataSource2.class);

    private PhotogrammApplication app;

    public final android.arch.lifecycle.k<NetworkState> loadState = new android.arch.lifecycle.k<>();
    public final android.arch.lifecycle.k<NetworkState> initialLoadState = new android.arch.lifecycle.k<>();

    private Runnable retryRunnable = null;

    private Executor executor;


    public WinnerDataSource2(PhotogrammApplication app, Executor executor) {

        this.app = app;
        this.executor = executor;
    }

    /**
     * Returns the item's id as its key.
     */
    @Override
    public Long a(PhotoGalleryItem item){
        return item.getId();
    }

    @Override
    public void a(android.arch.b.e.e_2<Long> params, android.arch.b.e.c<PhotoGalleryItem> callback) {

        loadState.a(NetworkState.LOADING);
        initialLoadState.a(NetworkState.LOADING);

        try {

            // call with max key to have content from end going backward
            l<ListResponse<PhotoGalleryItem>> xxx = app.getApi()
                                                       .loadWinners(0, params.b, Long.MAX_VALUE)
                                                       .a();

            // Otherwise only a log line is written and the error path runs. No items reach the
            // callback.
            if (xxx.c()) {

                ListResponse<PhotoGalleryItem> res = xxx.d();
                loadState.a(NetworkState.LOADED);
                initialLoadState.a(NetworkState.LOADED);
                logger.a("initial load got {} winners out of {}", res.getItems()
                                                                     .size(), res.getTotal());

                // Passes the page along with its first offset and the total, as reported in the
                // response.
                callback.a(res.getItems(), res.getFirst(), res.getTotal());

            } else {

                logger.d("problem to load winners {}", xxx.e()
                                                          .f());

                notifyInitialError(params, callback);

            }

        } catch (IOException e) {

            logger.b("problem to load events", e);

            notifyInitialError(params, callback);

        }

    }

    private void notifyInitialError(android.arch.b.e.e_2<Long> params, android.arch.b.e.c<PhotoGalleryItem> callback) {

        NetworkState error = NetworkState.error("problem to load winners");
        loadState.a(error);
        initialLoadState.a(error);
        // The lambda captures params and callback, so a retry reruns this same initial request.
        retryRunnable = () -> a(params, callback);
    }

    /**
     * Each page calls loadWinners with params.a as the third argument, the slot the initial load
     * fills with Long.MAX_VALUE.
     */
    @Override
    public void a(android.arch.b.e.f<Long> params, android.arch.b.e.a_2<PhotoGalleryItem> callback) {

        loadState.a(NetworkState.LOADING);

        try {
            l<ListResponse<PhotoGalleryItem>> xxx = app.getApi()
                                                       .loadWinners(0, params.b, params.a)
                                                       .a();

            if (xxx.c()) {

                ListResponse<PhotoGalleryItem> res = xxx.d();
                loadState.a(NetworkState.LOADED);

                logger.a("loaded {} more winners", res.getItems()
                                                      .size());

                callback.a(res.getItems());

            } else {

                logger.d("problem to load winners {}", xxx.e()
                                                          .f());

                notifyAfterError(params, callback);

            }

        } catch (IOException e) {

            logger.b("problem to load winners", e);

            notifyAfterError(params, callback);

        }

    }

    /**
     * Only loadState turns to error here, and initialLoadState keeps its last value.
     */
    private void notifyAfterError(android.arch.b.e.f<Long> params, android.arch.b.e.a_2<PhotoGalleryItem> callback) {

        NetworkState error = NetworkState.error("problem to load winners");
        loadState.a(error);
        retryRunnable = () -> a(params, callback);
    }

    @Override
    public void b(android.arch.b.e.f<Long> params, android.arch.b.e.a_2<PhotoGalleryItem> callback) {
        // nothing todo
    }


    /**
     * retryRunnable is cleared before running, so a failure inside the retry stores a fresh action
     * instead of reusing this one.
     */
    public void retry() {
        Runnable _task = retryRunnable;
        retryRunnable = null;
        executor.execute(_task);
    }

}
