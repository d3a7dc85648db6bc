/*
 * Holds one paged winner listing, which WinnerListFactory builds with the argument 20, and exposes
 * its list, network state and refresh state as LiveData. retry and refresh forward to the
 * listing's runnables and do nothing when the listing supplies none.
 */
package at.garmevan.fanplayphotogram.photo;

import android.arch.paging.PagedList;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;

import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.loadutil.PagedListing;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

public class WinnerViewModel extends ViewModel {

    private PagedListing<PhotoGalleryItem> pager;
    public final LiveData<PagedList<PhotoGalleryItem>> items;
    public final LiveData<NetworkState> networkState;
    public final LiveData<NetworkState> refreshState;

    public WinnerViewModel(WinnerListFactory factory){

        // Built once in the constructor, so every observer of this view model shares the same
        // listing and LiveData.
        pager = factory.createListing(20);
        items = pager.getPagedList();
        networkState = pager.getNetworkState();
        refreshState = pager.getRefreshState();

    }

    public void retry() {
        Runnable runnable = pager.getRetry();
        if (runnable != null) {
            runnable.run();
        }

    }

    public void refresh() {
        Runnable runnable = pager.getRefresh();
        if (runnable != null) {
            runnable.run();
        }

    }
}
