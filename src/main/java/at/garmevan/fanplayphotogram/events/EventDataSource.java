/*
 * Loads events page by page from the API with blocking calls and uses the event id as the key. It
 * reports progress through two LiveData values: networkState for every load and initialLoadState
 * only for the first one. When a load fails, it stores a runnable that repeats the same request
 * with the same params and callback; retry hands that runnable to the executor once and then
 * clears it. loadBefore does nothing, so the list only grows forward.
 */
package at.garmevan.fanplayphotogram.events;

import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.ItemKeyedDataSource;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.ListResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.concurrent.Executor;

import retrofit2.Response;

public class EventDataSource extends ItemKeyedDataSource<Long, EventItem> {
    private static final Logger LOG = LoggerFactory.getLogger(EventDataSource.class);

    private PhotogrammApplication application;
    private Executor executor;
    /**
     * Updated with postValue, which works from any thread, because these loads block on the
     * network off the main thread.
     */
    public final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    /**
     * Set only by loadInitial and exposed as the refresh state.
     */
    public final MutableLiveData<NetworkState> initialLoadState = new MutableLiveData<>();
    // keep a function reference for the retry event
    private Runnable retryRunnable = null;

    public EventDataSource(PhotogrammApplication application, Executor executor) {
        this.application = application;
        this.executor = executor;
    }

    @Override
    public Long getKey(EventItem item) {
        // The id of the last loaded item becomes params.key in loadAfter, where it is sent as the
        // third getEvents argument.
        return item.getId();
    }

    @Override
    public void loadBefore(LoadParams<Long> params, LoadCallback<EventItem> callback) {

    }

    @Override
    public void loadInitial(LoadInitialParams<Long> params, LoadInitialCallback<EventItem> callback) {
        networkState.postValue(NetworkState.LOADING);
        initialLoadState.postValue(NetworkState.LOADING);

        try {
            // The first page is requested with Long.MAX_VALUE as the key. requestedLoadSize comes
            // from the initial load hint, which is 40 for the page size of 20 set in
            // EventViewModel.
            Response<ListResponse<EventItem>> response = application.getApi().getEvents(0, params.requestedLoadSize, Long.MAX_VALUE).execute();
            if (response.isSuccessful()) {
                ListResponse<EventItem> listResponse = response.body();

                networkState.postValue(NetworkState.LOADED);
                initialLoadState.postValue(NetworkState.LOADED);
                LOG.debug("initial load got {} events out of {}", listResponse.getItems().size(), listResponse.getTotal());
                // Passes the server's start position and total count along with the items.
                callback.onResult(listResponse.getItems(), listResponse.getFirst(), listResponse.getTotal());
            } else {
                // errorBody().string() can itself throw IOException, and the catch below handles
                // that the same way as a failed call.
                LOG.error("problem to load events {}", response.errorBody().string());
                NetworkState error = NetworkState.error("problem to load events");
                networkState.postValue(error);
                initialLoadState.postValue(error);
                // Replays the same params and callback, so a retried load delivers into the same
                // PagedList.
                retryRunnable = () -> loadInitial(params, callback);
            }
        } catch (IOException ioException) {
            LOG.info("problem to load events", ioException);
            NetworkState error = NetworkState.error("problem to load events");
            networkState.postValue(error);
            initialLoadState.postValue(error);
            retryRunnable = () -> loadInitial(params, callback);
        }
    }

    @Override
    public void loadAfter(LoadParams<Long> params, LoadCallback<EventItem> callback) {
        networkState.postValue(NetworkState.LOADING);

        try {
            Response<ListResponse<EventItem>> response = application.getApi()
                    .getEvents(0, params.requestedLoadSize, params.key).execute();
            if (response.isSuccessful()) {
                ListResponse<EventItem> items = response.body();

                networkState.postValue(NetworkState.LOADED);
                LOG.debug("loaded {} more events", items.getItems().size());
                // Later pages pass only the items, with no position or total.
                callback.onResult(items.getItems());
            } else {
                LOG.error("problem to load events {}", response.errorBody().string());
                NetworkState error = NetworkState.error("problem to load events");
                networkState.postValue(error);
                retryRunnable = () -> loadAfter(params, callback);
            }
        } catch (IOException ioException) {
            LOG.info("problem to load events", ioException);
            NetworkState error = NetworkState.error("problem to load events");
            networkState.postValue(error);
            retryRunnable = () -> loadAfter(params, callback);
        }
    }

    public void retry() {
        // The field is cleared before the rerun, so a second retry cannot queue the same load
        // twice. If the rerun fails again, it stores a fresh runnable.
        Runnable prevRetry = retryRunnable;
        retryRunnable = null;
        if (prevRetry != null) {
            // Runs on the executor because the load blocks on the network.
            executor.execute(prevRetry);
        }
    }
}
