/*
 * Wires the event paging pieces into one PagedListing. It creates a data source factory, builds
 * the paged list LiveData over it, and exposes the load states of whichever source is current. It
 * also provides retry and refresh actions that look up the current source at the moment they run.
 */
package at.garmevan.fanplayphotogram.events;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.loadutil.PagedListing;
import at.garmevan.fanplayphotogram.model.EventItem;

import java.util.concurrent.Executor;

public class EventListFactory {

    private PhotogrammApplication application;
    private Executor executor;

    public EventListFactory(PhotogrammApplication application, Executor executor) {
        this.application = application;
        this.executor = executor;
    }

    public PagedListing<EventItem> createListing(int pageSize) {
        EventDataSourceFactory dataSourceFactory = new EventDataSourceFactory(application, executor);

        // With placeholders off, the list counts only loaded items, which lets EventAdapter append
        // its status row after them. A page size of 20 gives a first load of 40, then pages of 20.
        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(pageSize * 2)
                .setPageSize(pageSize)
                .build();

        LiveData<PagedList<EventItem>> pagedList = new LivePagedListBuilder<Long, EventItem>(dataSourceFactory, config)
                .setFetchExecutor(executor).build();

        PagedListing<EventItem> listing = new PagedListing<>();
        listing.setPagedList(pagedList);
        // switchMap follows the newest source, so after a refresh the old source's states are no
        // longer observed.
        listing.setNetworkState(Transformations.switchMap(dataSourceFactory.sourceLiveData,
                source -> source.networkState));
        // The retry action re-runs the current source's pending failed load, if there is one.
        listing.setRetry(() -> {
            // This is null until the first source has been posted, in which case retry does
            // nothing.
            EventDataSource dataSource = dataSourceFactory.sourceLiveData.getValue();
            if (dataSource != null) {
                dataSource.retry();
            }
        });
        // The refresh action invalidates the current source, which makes the factory create a new
        // one and reload from the first page.
        listing.setRefresh(() -> {
            EventDataSource dataSource = dataSourceFactory.sourceLiveData.getValue();
            if (dataSource != null) {
                dataSource.invalidate();
            }
        });
        listing.setRefreshState(Transformations.switchMap(dataSourceFactory.sourceLiveData,
                source -> source.initialLoadState));
        return listing;
    }

}
