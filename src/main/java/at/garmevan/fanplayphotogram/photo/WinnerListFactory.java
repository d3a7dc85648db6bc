package at.garmevan.fanplayphotogram.photo;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Transformations;
import android.arch.paging.LivePagedListBuilder;
import android.arch.paging.PagedList;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.loadutil.PagedListing;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import java.util.concurrent.Executor;

/**
 * Builds the paged winner list and wires its state and actions to whichever data source is current.
 */
public class WinnerListFactory {

    private PhotogrammApplication application;
    private Executor executor;

    public WinnerListFactory(PhotogrammApplication application, Executor executor) {
        this.application = application;
        this.executor = executor;
    }

    public PagedListing<PhotoGalleryItem> createListing(int pageSize) {
        WinnerDataSourceFactory dataSourceFactory = new WinnerDataSourceFactory(application, executor);

        PagedList.Config config = new PagedList.Config.Builder()
                .setEnablePlaceholders(false)
                .setInitialLoadSizeHint(pageSize * 2)
                .setPageSize(pageSize)
                .build();

        LiveData<PagedList<PhotoGalleryItem>> pagedList = new LivePagedListBuilder<Long, PhotoGalleryItem>(dataSourceFactory, config)
                .setFetchExecutor(executor).build();

        PagedListing<PhotoGalleryItem> listing = new PagedListing<>();
        listing.setPagedList(pagedList);
        listing.setNetworkState(Transformations.switchMap(dataSourceFactory.sourceLiveData,
                source -> source.loadState));
        // The retry action re-runs the current source's failed load; the retry row shows only
        // after a failure, so there is one to run.
        listing.setRetry(() -> {
            WinnerDataSource dataSource = dataSourceFactory.sourceLiveData.getValue();
            if (dataSource != null) {
                dataSource.retry();
            }
        });
        // The refresh action invalidates the current source, which reloads from the first page.
        listing.setRefresh(() -> {
            WinnerDataSource dataSource = dataSourceFactory.sourceLiveData.getValue();
            if (dataSource != null) {
                dataSource.invalidate();
            }
        });
        listing.setRefreshState(Transformations.switchMap(dataSourceFactory.sourceLiveData,
                source -> source.initialLoadState));
        return listing;
    }

}
