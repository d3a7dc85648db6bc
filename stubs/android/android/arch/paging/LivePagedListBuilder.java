// Replacement for the paging library's LivePagedListBuilder (android.arch.paging 1.0.x public
// API); the library can't be had here. The LiveData builds each PagedList on the fetch executor
// (running its first load there) while it has active observers, and builds a new one from a new
// source of the factory whenever the current source is invalidated.
package android.arch.paging;

import android.arch.core.executor.ArchTaskExecutor;
import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;

import java.util.concurrent.Executor;

public final class LivePagedListBuilder<Key, Value> {

    private final DataSource.Factory<Key, Value> dataSourceFactory;
    private final PagedList.Config config;
    private Executor fetchExecutor = ArchTaskExecutor.getIOThreadExecutor();

    public LivePagedListBuilder(DataSource.Factory<Key, Value> dataSourceFactory, PagedList.Config config) {
        this.dataSourceFactory = dataSourceFactory;
        this.config = config;
    }

    public LivePagedListBuilder<Key, Value> setFetchExecutor(Executor fetchExecutor) {
        this.fetchExecutor = fetchExecutor;
        return this;
    }

    public LiveData<PagedList<Value>> build() {
        final DataSource.Factory<Key, Value> factory = dataSourceFactory;
        final PagedList.Config listConfig = config;
        final Executor executor = fetchExecutor;
        return new ComputableLiveData<PagedList<Value>>(executor) {
            private DataSource<Key, Value> dataSource;
            private final DataSource.InvalidatedCallback onInvalidated = this::invalidate;

            @Override
            protected PagedList<Value> compute() {
                PagedList<Value> list;
                do {
                    if (dataSource != null) {
                        dataSource.removeInvalidatedCallback(onInvalidated);
                    }
                    dataSource = factory.create();
                    dataSource.addInvalidatedCallback(onInvalidated);
                    list = new PagedList<>(dataSource, listConfig, executor);
                } while (list.isDetached());
                return list;
            }
        }.getLiveData();
    }
}
