/*
 * Shows a paged list of events in a RecyclerView and adds one trailing status row while a load is
 * running or has failed. The paging library delivers the event items and compares them through
 * DIFF_CALLBACK. setNetworkState decides whether the extra row exists and sends the matching
 * insert, remove or change notice. getItemCount, getItemViewType, onCreateViewHolder and
 * onBindViewHolder must agree on that row: it is only ever the last position and uses view type 1,
 * while event rows use 0.
 */
package at.garmevan.fanplayphotogram.events;

import android.arch.paging.PagedListAdapter;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.loadutil.NetworkStateViewHolder;
import at.garmevan.fanplayphotogram.model.EventItem;

public class EventAdapter extends PagedListAdapter<EventItem, RecyclerView.ViewHolder> {

    /**
     * Items count as the same when their ids match, with two null ids also matching. Contents are
     * compared with EventItem.equals, so any difference it reports makes the row update.
     */
    private static final DiffUtil.ItemCallback<EventItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<EventItem>() {
        @Override
        public boolean areItemsTheSame(EventItem oldItem, EventItem newItem) {
            return oldItem.getId() == null ? newItem.getId() == null : oldItem.getId().equals(newItem.getId());
        }

        @Override
        public boolean areContentsTheSame(EventItem oldItem, EventItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    /**
     * Last state passed to setNetworkState; null and LOADED both mean there is no status row.
     */
    private NetworkState networkState;
    private ImageRequestManager imageLoader;
    private Runnable retryCallback;

    public EventAdapter (ImageRequestManager imageLoader, Runnable retryCallback) {
        super(DIFF_CALLBACK);
        this.imageLoader = imageLoader;
        this.retryCallback = retryCallback;
    }

    private boolean hasExtraRow() {
        return networkState != null && networkState != NetworkState.LOADED;
    }

    @Override
    public int getItemCount() {
        // super.getItemCount() counts only the loaded events; the status row adds one, so 40
        // events while loading gives 41.
        return super.getItemCount() + (hasExtraRow() ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Type 1 is only returned for the last position when the status row exists, so getItem is
        // never called for that row.
        switch (getItemViewType(position)) {
            case 0:
                ((EventViewHolder) holder).bind(getItem(position));
                break;
            case 1:
                ((NetworkStateViewHolder) holder).bindTo(networkState);
                break;
            default:
                throw new AssertionError("unknown view type");
        }
    }

    public void setNetworkState(NetworkState newNetworkState) {
        NetworkState previousState = this.networkState;
        // hasExtraRow reads the field, so the old answer must be taken before the field is
        // overwritten.
        boolean previousExtraRow = hasExtraRow();
        this.networkState = newNetworkState;
        boolean newExtraRow = hasExtraRow();
        // super.getItemCount() equals the index just past the last event, which is where the
        // status row sits. With 40 events, LOADED to LOADING inserts at 40, and LOADING to an
        // error changes position 40. LOADING and LOADED are shared instances, so != compares
        // identity, and two separately created error states count as different.
        if (previousExtraRow != newExtraRow) {
            if (previousExtraRow) {
                notifyItemRemoved(super.getItemCount());
            } else {
                notifyItemInserted(super.getItemCount());
            }
        } else if (newExtraRow && previousState != newNetworkState) {
            notifyItemChanged(super.getItemCount());
        }
    }

    // view type 1 is the trailing network state row, 0 an event row
    @Override
    public int getItemViewType(int position) {
        // getItemCount already includes the status row, so its last index is that row.
        if (hasExtraRow() && position == getItemCount() - 1) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cases must match the values returned by getItemViewType.
        switch (viewType) {
            case 0:
                return EventViewHolder.create(parent, imageLoader);
            case 1:
                return NetworkStateViewHolder.create(parent, retryCallback);
            default:
                throw new IllegalArgumentException("unknown view type");
        }
    }

}
