/*
 * Holds the event list screen's data: one listing with page size 20, whose paged list and two
 * state streams are exposed as fields. retry and refresh forward to the listing's actions when
 * they are set.
 */
package at.garmevan.fanplayphotogram.events;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.ViewModel;
import android.arch.paging.PagedList;

import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.loadutil.PagedListing;
import at.garmevan.fanplayphotogram.model.EventItem;

public class EventViewModel extends ViewModel {

    private PagedListing<EventItem> listing;
    public final LiveData<PagedList<EventItem>> pagedList;
    public final LiveData<NetworkState> networkState;
    public final LiveData<NetworkState> refreshState;

    public EventViewModel (EventListFactory factory) {
        // A page size of 20 makes the first request ask for 40 events.
        listing = factory.createListing(20);
        pagedList = listing.getPagedList();
        networkState = listing.getNetworkState();
        refreshState = listing.getRefreshState();
    }

    public void retry() {
        // The setters on PagedListing are optional, hence the null checks.
        Runnable runnable = listing.getRetry();
        if (runnable != null) {
            runnable.run();
        }
    }

    public void refresh() {
        Runnable runnable = listing.getRefresh();
        if (runnable != null) {
            runnable.run();
        }
    }

}
