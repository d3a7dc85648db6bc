/*
 * A mutable holder that bundles a paged list LiveData, two load state LiveData values and the
 * retry and refresh actions. EventListFactory fills it through the setters, and EventViewModel
 * reads it through the getters. Any field that is never set stays null.
 */
package at.garmevan.fanplayphotogram.loadutil;

import android.arch.lifecycle.LiveData;
import android.arch.paging.PagedList;

public class PagedListing<T> {

    // the data
    private LiveData<PagedList<T>> pagedList;
    // the network requests
    private LiveData<NetworkState> networkState;
    /**
     * Follows only the first load of the current source, while networkState follows every load.
     */
    private LiveData<NetworkState> refreshState;
    /**
     * Re-runs the last failed load, if there is one.
     */
    private Runnable retryRunnable;
    /**
     * Starts a reload from the first page.
     */
    private Runnable refreshRunnable;

    public LiveData<PagedList<T>> getPagedList() {
        return pagedList;
    }

    public void setPagedList(LiveData<PagedList<T>> pagedList) {
        this.pagedList = pagedList;
    }

    public void setRetry(Runnable retryRunnable) {
        this.retryRunnable = retryRunnable;
    }

    public LiveData<NetworkState> getNetworkState() {
        return networkState;
    }

    public void setNetworkState(LiveData<NetworkState> networkState) {
        this.networkState = networkState;
    }

    public void setRefresh(Runnable refreshRunnable) {
        this.refreshRunnable = refreshRunnable;
    }

    public LiveData<NetworkState> getRefreshState() {
        return refreshState;
    }

    public void setRefreshState(LiveData<NetworkState> refreshState) {
        this.refreshState = refreshState;
    }

    public Runnable getRetry() {
        return retryRunnable;
    }

    public Runnable getRefresh() {
        return refreshRunnable;
    }
}
