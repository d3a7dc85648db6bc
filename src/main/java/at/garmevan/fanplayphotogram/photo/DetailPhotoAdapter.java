package at.garmevan.fanplayphotogram.photo;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.loadutil.NetworkStateViewHolder;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import java.util.Objects;

/**
 * Full-size photo list with an optional status footer row after the last item. Items count as the
 * same whenever their ids match, and as unchanged while their image is the same too.
 */
public class DetailPhotoAdapter extends android.arch.paging.PagedListAdapter<PhotoGalleryItem, RecyclerView.ViewHolder> {

    private static final DiffUtil.ItemCallback<PhotoGalleryItem> ITEM_CALLBACK = new DiffUtil.ItemCallback<PhotoGalleryItem>() {

        @Override
        public boolean areItemsTheSame(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
            // equals compares the id alone, so the image the page shows is compared first
            if (!Objects.equals(oldItem.getImage(), newItem.getImage())) {
                return false;
            }
            return oldItem.equals(newItem);
        }
    };

    private NetworkState networkState;

    private ImageRequestManager imageLoader;

    private Runnable retryCallback;

    public DetailPhotoAdapter(ImageRequestManager imageLoader, Runnable retryCallback) {
        super(ITEM_CALLBACK);

        this.imageLoader = imageLoader;
        this.retryCallback = retryCallback;

    }

    /**
     * The footer shows for any state other than LOADED. A null state means no footer.
     */
    private boolean hasFooter() {
        return networkState != null && networkState != NetworkState.LOADED;
    }

    @Override
    public int getItemCount() {
        // Example: 10 items while LOADING gives 11, with the footer at position 10.
        return super.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public long getItemId(int position) {
        // Footer positions and null placeholder items both get -1.
        if (position < super.getItemCount()) {
            PhotoGalleryItem item = getItem(position);
            return item == null ? RecyclerView.NO_ID : item.getId();
        }
        return RecyclerView.NO_ID;
    }

    // view type 0 is a photo row, 1 the network state footer
    @Override
    public int getItemViewType(int position) {
        if (hasFooter() && position == getItemCount() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                return WinnerDetailViewHolder.create(parent, imageLoader);
            case 1:
                return NetworkStateViewHolder.create(parent, retryCallback);
            default:
                throw new IllegalArgumentException("unknown view type");
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case 0:
                ((WinnerDetailViewHolder) holder).bind(getItem(position));
                break;
            case 1:
                ((NetworkStateViewHolder) holder).bindTo(networkState);
                break;
            default:
                throw new AssertionError("unknown view type");
        }
    }

    /**
     * The old footer flag must be taken before assigning. The index passed is super.getItemCount(), where the
     * footer sits. States are compared by reference, so a new error instance with the same text
     * still counts as a change.
     */
    public void setNetworkState(NetworkState newNetworkState) {
        NetworkState previousState = this.networkState;
        boolean previousExtraRow = hasFooter();
        this.networkState = newNetworkState;
        boolean newExtraRow = hasFooter();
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

}
