// Replacement for the paging library's ItemKeyedDataSource (android.arch.paging 1.0.x public API);
// the library can't be had here. Each page after the first is requested with the key of the last
// loaded item (getKey). Pages before the first are not requested.
package android.arch.paging;

import java.util.List;

public abstract class ItemKeyedDataSource<Key, Value> extends DataSource<Key, Value> {

    public static class LoadInitialParams<Key> {
        public final Key requestedInitialKey;
        public final int requestedLoadSize;
        public final boolean placeholdersEnabled;

        public LoadInitialParams(Key requestedInitialKey, int requestedLoadSize, boolean placeholdersEnabled) {
            this.requestedInitialKey = requestedInitialKey;
            this.requestedLoadSize = requestedLoadSize;
            this.placeholdersEnabled = placeholdersEnabled;
        }
    }

    public static class LoadParams<Key> {
        public final Key key;
        public final int requestedLoadSize;

        public LoadParams(Key key, int requestedLoadSize) {
            this.key = key;
            this.requestedLoadSize = requestedLoadSize;
        }
    }

    public abstract static class LoadCallback<Value> {
        public abstract void onResult(List<Value> data);
    }

    /**
     * position and totalCount place the page among all items; the list holds only loaded items
     * (no placeholders), so they are not needed to lay it out.
     */
    public abstract static class LoadInitialCallback<Value> extends LoadCallback<Value> {
        public abstract void onResult(List<Value> data, int position, int totalCount);
    }

    @Override
    final void dispatchLoadInitial(PagedList.Config config, final PagedList<Value> receiver) {
        loadInitial(new LoadInitialParams<Key>(null, config.initialLoadSizeHint, config.enablePlaceholders),
                new LoadInitialCallback<Value>() {
                    @Override
                    public void onResult(List<Value> data, int position, int totalCount) {
                        receiver.onPageResult(true, data);
                    }

                    @Override
                    public void onResult(List<Value> data) {
                        receiver.onPageResult(true, data);
                    }
                });
    }

    @Override
    final void dispatchLoadAfter(Value lastItem, int pageSize, final PagedList<Value> receiver) {
        loadAfter(new LoadParams<>(getKey(lastItem), pageSize), new LoadCallback<Value>() {
            @Override
            public void onResult(List<Value> data) {
                receiver.onPageResult(false, data);
            }
        });
    }

    public abstract void loadInitial(LoadInitialParams<Key> params, LoadInitialCallback<Value> callback);

    public abstract void loadAfter(LoadParams<Key> params, LoadCallback<Value> callback);

    public abstract void loadBefore(LoadParams<Key> params, LoadCallback<Value> callback);

    public abstract Key getKey(Value item);
}
