package at.garmevan.fanplayphotogram.photo;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import java.util.concurrent.Executor;

/**
 * Each call of a() builds a new WinnerDataSource2 sharing app and executor, and publishes it
 * through sourceLiveData. Only the latest source is held there.
 */
public class WinnerDataSourceFactory extends android.arch.b.d.a_2<Long, PhotoGalleryItem> {

    private PhotogrammApplication app;

    public final android.arch.lifecycle.k<WinnerDataSource2> sourceLiveData = new android.arch.lifecycle.k<>();

    private Executor executor;

    public WinnerDataSourceFactory(PhotogrammApplication app, Executor executor) {
        this.app = app;
        this.executor = executor;
    }

    @Override
    public android.arch.b.d<Long, PhotoGalleryItem> a() {
        WinnerDataSource2 source = new WinnerDataSource2(app, executor);
        sourceLiveData.a(source);
        return source;
    }

}
