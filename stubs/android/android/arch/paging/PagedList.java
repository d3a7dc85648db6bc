// Replacement for the paging library's PagedList (android.arch.paging 1.0.x public API); the
// library can't be had here. A list that grows page by page: reading an item within a page (the
// prefetch distance) of the end loads the next page on the fetch executor; pages are added on the
// main thread, where the registered callbacks (the adapter) hear of the inserted range. An empty
// page ends the paging. Placeholders are not laid out: the list holds the loaded items only.
package android.arch.paging;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class PagedList<T> extends AbstractList<T> {

    private final DataSource<?, T> dataSource;
    private final Config config;
    private final Executor fetchExecutor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<T> items = new ArrayList<>();
    private final ArrayList<WeakReference<Callback>> callbacks = new ArrayList<>();

    // set while the constructor runs the first load on the fetch thread
    private volatile Thread initialLoadThread;
    private boolean initialLoaded;
    private boolean appending;
    private boolean endReached;
    private boolean detached;
    private int lastReadIndex = -1;

    /**
     * Runs the first load on the calling thread (the fetch executor, see LivePagedListBuilder).
     */
    PagedList(DataSource<?, T> dataSource, Config config, Executor fetchExecutor) {
        this.dataSource = dataSource;
        this.config = config;
        this.fetchExecutor = fetchExecutor;
        initialLoadThread = Thread.currentThread();
        dataSource.dispatchLoadInitial(config, this);
        initialLoadThread = null;
    }

    @Override
    public T get(int index) {
        T item = items.get(index);
        loadAround(index);
        return item;
    }

    @Override
    public int size() {
        return items.size();
    }

    /**
     * Starts loading the next page when index is within the prefetch distance (one page) of the end.
     */
    public void loadAround(int index) {
        lastReadIndex = index;
        if (initialLoaded && !appending && !endReached && !detached
                && index >= items.size() - config.pageSize) {
            if (dataSource.isInvalid()) {
                detached = true;
                return;
            }
            appending = true;
            final T lastItem = items.get(items.size() - 1);
            fetchExecutor.execute(() -> dataSource.dispatchLoadAfter(lastItem, config.pageSize, this));
        }
    }

    public List<T> snapshot() {
        return new ArrayList<>(items);
    }

    public boolean isDetached() {
        return detached;
    }

    /**
     * Items added since previousSnapshot was taken are reported to the callback at once.
     */
    public void addWeakCallback(List<T> previousSnapshot, Callback callback) {
        if (previousSnapshot != null && previousSnapshot.size() < items.size()) {
            callback.onInserted(previousSnapshot.size(), items.size() - previousSnapshot.size());
        }
        callbacks.add(new WeakReference<>(callback));
    }

    public void removeWeakCallback(Callback callback) {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            Callback registered = callbacks.get(i).get();
            if (registered == null || registered == callback) {
                callbacks.remove(i);
            }
        }
    }

    /**
     * Called by the data source's callbacks, on whatever thread the source answers.
     */
    void onPageResult(final boolean initial, final List<T> page) {
        if (Thread.currentThread() == initialLoadThread) {
            applyPage(initial, page);
        } else {
            mainHandler.post(() -> applyPage(initial, page));
        }
    }

    private void applyPage(boolean initial, List<T> page) {
        if (detached) {
            return;
        }
        if (dataSource.isInvalid()) {
            // results of an invalidated source are dropped, a new list takes over
            detached = true;
            return;
        }
        if (initial) {
            initialLoaded = true;
        } else {
            appending = false;
        }
        if (page.isEmpty()) {
            endReached = true;
            return;
        }
        int start = items.size();
        items.addAll(page);
        for (WeakReference<Callback> reference : new ArrayList<>(callbacks)) {
            Callback callback = reference.get();
            if (callback != null) {
                callback.onInserted(start, page.size());
            }
        }
        // the last read item may still be near the end
        if (lastReadIndex >= 0) {
            loadAround(lastReadIndex);
        }
    }

    public abstract static class Callback {
        public abstract void onChanged(int position, int count);

        public abstract void onInserted(int position, int count);

        public abstract void onRemoved(int position, int count);
    }

    public static class Config {
        public final int pageSize;
        public final boolean enablePlaceholders;
        public final int initialLoadSizeHint;

        private Config(int pageSize, boolean enablePlaceholders, int initialLoadSizeHint) {
            this.pageSize = pageSize;
            this.enablePlaceholders = enablePlaceholders;
            this.initialLoadSizeHint = initialLoadSizeHint;
        }

        public static final class Builder {
            private int pageSize = -1;
            private int initialLoadSizeHint = -1;
            private boolean enablePlaceholders = true;

            public Builder setPageSize(int pageSize) {
                this.pageSize = pageSize;
                return this;
            }

            public Builder setEnablePlaceholders(boolean enablePlaceholders) {
                this.enablePlaceholders = enablePlaceholders;
                return this;
            }

            /**
             * Defaults to three pages.
             */
            public Builder setInitialLoadSizeHint(int initialLoadSizeHint) {
                this.initialLoadSizeHint = initialLoadSizeHint;
                return this;
            }

            public Config build() {
                if (pageSize < 1) {
                    throw new IllegalArgumentException("Page size must be a positive number");
                }
                return new Config(pageSize, enablePlaceholders,
                        initialLoadSizeHint < 0 ? pageSize * 3 : initialLoadSizeHint);
            }
        }
    }
}
