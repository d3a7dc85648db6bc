/*
 * Pages winner photos from the API for the Paging library, keyed by item id and moving in one
 * direction only. loadInitial asks for the newest page with Long.MAX_VALUE as the key, and
 * loadAfter passes the last loaded item's id to get the next page; loadBefore does nothing. Both
 * loads call the API synchronously and post LOADING, then LOADED or an error, to loadState, and
 * loadInitial also posts to initialLoadState. A failed load stores a runnable that repeats it, and
 * retry() hands that runnable to the executor once.
 */
package at.garmevan.fanplayphotogram.photo;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.model.ListResponse;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import retrofit2.Response;

import java.io.IOException;
import java.util.concurrent.Executor;

public class WinnerDataSource extends android.arch.paging.ItemKeyedDataSource<Long, PhotoGalleryItem> {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(WinnerDataSource.class);

    private PhotogrammApplication app;

    /**
     * Receives a value on every load, the first and each later page; postValue lets the background
     * load threads update it.
     */
    public final android.arch.lifecycle.MutableLiveData<NetworkState> loadState = new android.arch.lifecycle.MutableLiveData<>();
    /**
     * Changed only by loadInitial and by its error path.
     */
    public final android.arch.lifecycle.MutableLiveData<NetworkState> initialLoadState = new android.arch.lifecycle.MutableLiveData<>();

    /**
     * Holds the action that repeats the latest failed load; retry() takes it and clears it.
     */
    private Runnable retryRunnable = null;

    private Executor executor;


    public WinnerDataSource(PhotogrammApplication app, Executor executor) {

        this.app = app;
        this.executor = executor;
    }

    @Override
    public Long getKey(PhotoGalleryItem item){
        // Paging passes this id to the next loadAfter as params.key, so the next page continues
        // after the last item shown.
        return item.getId();
    }

    @Override
    public void loadInitial(android.arch.paging.ItemKeyedDataSource.LoadInitialParams<Long> params, android.arch.paging.ItemKeyedDataSource.LoadInitialCallback<PhotoGalleryItem> callback) {

        // postValue is used because the load runs on a background thread, not the main thread.
        loadState.postValue(NetworkState.LOADING);
        initialLoadState.postValue(NetworkState.LOADING);

        try {

            // call with max key to have content from end going backward
            Response<ListResponse<PhotoGalleryItem>> response = app.getApi()
                                                       .getWinners(0, params.requestedLoadSize, Long.MAX_VALUE)
                                                       .execute();

            if (response.isSuccessful()) {

                ListResponse<PhotoGalleryItem> res = response.body();
                loadState.postValue(NetworkState.LOADED);
                initialLoadState.postValue(NetworkState.LOADED);
                logger.debug("initial load got {} winners out of {}", res.getItems()
                                                                     .size(), res.getTotal());

                // first is the position of the first item and total the overall count, so Paging
                // can reserve placeholders; for example, 20 items with first 0 and total 57 leave
                // 37 positions after them.
                callback.onResult(res.getItems(), res.getFirst(), res.getTotal());

            } else {

                // errorBody().string() can itself throw IOException, which then lands in the catch
                // below.
                logger.error("problem to load winners {}", response.errorBody()
                                                          .string());

                notifyInitialError(params, callback);

            }

        } catch (IOException e) {

            logger.info("problem to load events", e);

            // Network failures and unreadable error bodies take the same error path as an
            // unsuccessful reply.
            notifyInitialError(params, callback);

        }

    }

    private void notifyInitialError(android.arch.paging.ItemKeyedDataSource.LoadInitialParams<Long> params, android.arch.paging.ItemKeyedDataSource.LoadInitialCallback<PhotoGalleryItem> callback) {

        NetworkState error = NetworkState.error("problem to load winners");
        loadState.postValue(error);
        initialLoadState.postValue(error);
        // The lambda keeps params and callback, so a retry repeats the same request and answers
        // the original callback.
        retryRunnable = () -> loadInitial(params, callback);
    }

    /**
     * Each page calls getWinners with params.key as the third argument, the slot the initial load
     * fills with Long.MAX_VALUE.
     */
    @Override
    public void loadAfter(android.arch.paging.ItemKeyedDataSource.LoadParams<Long> params, android.arch.paging.ItemKeyedDataSource.LoadCallback<PhotoGalleryItem> callback) {

        // Only loadState changes here; initialLoadState keeps the value the initial load left.
        loadState.postValue(NetworkState.LOADING);

        try {
            Response<ListResponse<PhotoGalleryItem>> response = app.getApi()
                                                       .getWinners(0, params.requestedLoadSize, params.key)
                                                       .execute();

            if (response.isSuccessful()) {

                ListResponse<PhotoGalleryItem> res = response.body();
                loadState.postValue(NetworkState.LOADED);

                logger.debug("loaded {} more winners", res.getItems()
                                                      .size());

                // Appends these items after the item whose id was params.key; an empty list tells
                // Paging there is no more to load.
                callback.onResult(res.getItems());

            } else {

                logger.error("problem to load winners {}", response.errorBody()
                                                          .string());

                notifyAfterError(params, callback);

            }

        } catch (IOException e) {

            logger.info("problem to load winners", e);

            notifyAfterError(params, callback);

        }

    }

    private void notifyAfterError(android.arch.paging.ItemKeyedDataSource.LoadParams<Long> params, android.arch.paging.ItemKeyedDataSource.LoadCallback<PhotoGalleryItem> callback) {

        NetworkState error = NetworkState.error("problem to load winners");
        loadState.postValue(error);
        // Captures this page's params, so the retry fetches after the same key.
        retryRunnable = () -> loadAfter(params, callback);
    }

    /**
     * Pages are only ever appended, never prepended.
     */
    @Override
    public void loadBefore(android.arch.paging.ItemKeyedDataSource.LoadParams<Long> params, android.arch.paging.ItemKeyedDataSource.LoadCallback<PhotoGalleryItem> callback) {
        // nothing todo
    }


    /**
     * retryRunnable is cleared before running, so a failure inside the retry stores a fresh action
     * instead of reusing this one. Without a failed load there is nothing to run.
     */
    public void retry() {
        Runnable prevRetry = retryRunnable;
        retryRunnable = null;
        if (prevRetry != null) {
            // Runs on the executor because the load methods call the API synchronously and would
            // block the caller's thread.
            executor.execute(prevRetry);
        }
    }

}
