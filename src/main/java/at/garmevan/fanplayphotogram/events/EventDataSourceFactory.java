/*
 * Builds a new EventDataSource each time the paging library asks for one, for example after
 * invalidate. It publishes the newest source through sourceLiveData so that others can follow its
 * states and call retry or invalidate on it.
 */
package at.garmevan.fanplayphotogram.events;

import android.arch.lifecycle.MutableLiveData;
import android.arch.paging.DataSource;

import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.model.EventItem;

import java.util.concurrent.Executor;

public class EventDataSourceFactory extends DataSource.Factory<Long, EventItem> {

    private PhotogrammApplication application;
    private Executor executor;
    public final MutableLiveData<EventDataSource> sourceLiveData = new MutableLiveData<>();

    public EventDataSourceFactory(PhotogrammApplication application, Executor executor) {
        super();
        this.application = application;
        this.executor = executor;
    }

    @Override
    public DataSource<Long, EventItem> create() {
        EventDataSource source = new EventDataSource(application, executor);
        // Because postValue delivers later on the main thread, getValue can briefly still return
        // the previous source.
        sourceLiveData.postValue(source);
        return source;
    }
}
