package at.garmevan.fanplayphotogram.photo;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import java.util.concurrent.Executor;

/**
 * Each call of create() builds a new WinnerDataSource sharing app and executor, and publishes it
 * through sourceLiveData. Only the latest source is held there.
 */
public class WinnerDataSourceFactory extends android.arch.paging.DataSource.Factory<Long, PhotoGalleryItem> {

    private PhotogrammApplication app;

    public final android.arch.lifecycle.MutableLiveData<WinnerDataSource> sourceLiveData = new android.arch.lifecycle.MutableLiveData<>();

    private Executor executor;

    public WinnerDataSourceFactory(PhotogrammApplication app, Executor executor) {
        this.app = app;
        this.executor = executor;
    }

    @Override
    public android.arch.paging.DataSource<Long, PhotoGalleryItem> create() {
        WinnerDataSource source = new WinnerDataSource(app, executor);
        sourceLiveData.postValue(source);
        return source;
    }

}
