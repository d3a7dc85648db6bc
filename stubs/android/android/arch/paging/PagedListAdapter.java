// Replacement for the paging library's PagedListAdapter (android.arch.paging 1.0.x public API);
// the library can't be had here. Shows a PagedList: pages added to the list are inserted into the
// adapter, and a newly submitted list is compared with the shown one by the support library's
// DiffUtil, whose changes go to the adapter through AdapterListUpdateCallback. The new list is
// shown as soon as submitList returns. Reading an item (getItem) asks the list for the next page
// when the item is near its end.
package android.arch.paging;

import android.support.v7.util.AdapterListUpdateCallback;
import android.support.v7.util.DiffUtil;
import android.support.v7.util.ListUpdateCallback;
import android.support.v7.widget.RecyclerView;

import java.util.List;

public abstract class PagedListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private final DiffUtil.ItemCallback<T> diffCallback;
    private final ListUpdateCallback updateCallback;
    private PagedList<T> currentList;

    private final PagedList.Callback listCallback = new PagedList.Callback() {
        @Override
        public void onChanged(int position, int count) {
            updateCallback.onChanged(position, count, null);
        }

        @Override
        public void onInserted(int position, int count) {
            updateCallback.onInserted(position, count);
        }

        @Override
        public void onRemoved(int position, int count) {
            updateCallback.onRemoved(position, count);
        }
    };

    protected PagedListAdapter(DiffUtil.ItemCallback<T> diffCallback) {
        this.diffCallback = diffCallback;
        this.updateCallback = new AdapterListUpdateCallback(this);
    }

    public void submitList(PagedList<T> pagedList) {
        if (pagedList == currentList) {
            return;
        }
        PagedList<T> previous = currentList;
        if (previous != null) {
            previous.removeWeakCallback(listCallback);
        }
        if (pagedList == null) {
            currentList = null;
            updateCallback.onRemoved(0, previous.size());
            return;
        }
        if (previous == null) {
            currentList = pagedList;
            pagedList.addWeakCallback(null, listCallback);
            updateCallback.onInserted(0, pagedList.size());
            return;
        }
        final List<T> oldItems = previous.snapshot();
        final List<T> newItems = pagedList.snapshot();
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return oldItems.size();
            }

            @Override
            public int getNewListSize() {
                return newItems.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return diffCallback.areItemsTheSame(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return diffCallback.areContentsTheSame(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
            }

            @Override
            public Object getChangePayload(int oldItemPosition, int newItemPosition) {
                return diffCallback.getChangePayload(oldItems.get(oldItemPosition), newItems.get(newItemPosition));
            }
        });
        currentList = pagedList;
        result.dispatchUpdatesTo(updateCallback);
        pagedList.addWeakCallback(newItems, listCallback);
    }

    protected T getItem(int position) {
        if (currentList == null) {
            throw new IndexOutOfBoundsException("Item count is zero, getItem() call is invalid");
        }
        return currentList.get(position);
    }

    @Override
    public int getItemCount() {
        return currentList == null ? 0 : currentList.size();
    }
}
