// Replacement for the paging library's DataSource (android.arch.paging 1.0.x public API); the
// library can't be had here. Source of pages for a PagedList; invalidating it makes the LiveData of
// LivePagedListBuilder deliver a fresh PagedList from a new source made by the Factory.
package android.arch.paging;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DataSource<Key, Value> {

    private final AtomicBoolean invalid = new AtomicBoolean(false);
    private final CopyOnWriteArrayList<InvalidatedCallback> invalidatedCallbacks = new CopyOnWriteArrayList<>();

    // Only the data source kinds of this package can be extended.
    DataSource() {
    }

    /**
     * Loads the first page into the list. A result passed back on the loading thread is taken at
     * once, a later one is posted to the main thread.
     */
    abstract void dispatchLoadInitial(PagedList.Config config, PagedList<Value> receiver);

    /**
     * Loads the page that follows lastItem into the list.
     */
    abstract void dispatchLoadAfter(Value lastItem, int pageSize, PagedList<Value> receiver);

    public void invalidate() {
        if (invalid.compareAndSet(false, true)) {
            for (InvalidatedCallback callback : invalidatedCallbacks) {
                callback.onInvalidated();
            }
        }
    }

    public boolean isInvalid() {
        return invalid.get();
    }

    public void addInvalidatedCallback(InvalidatedCallback onInvalidatedCallback) {
        invalidatedCallbacks.add(onInvalidatedCallback);
    }

    public void removeInvalidatedCallback(InvalidatedCallback onInvalidatedCallback) {
        invalidatedCallbacks.remove(onInvalidatedCallback);
    }

    public interface InvalidatedCallback {
        void onInvalidated();
    }

    public abstract static class Factory<Key, Value> {
        public abstract DataSource<Key, Value> create();
    }
}
