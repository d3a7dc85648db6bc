package at.garmevan.fanplayphotogram.photo;

import android.support.v7.g.c;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.loadutil.NetworkState;
import at.garmevan.fanplayphotogram.loadutil.NetworkStateViewHolder;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

/**
 * Full-size photo list with an optional status footer row after the last item. Items count as the
 * same, and as unchanged, whenever their ids match, since equals compares only id.
 */
public class DetailPhotoAdapter extends android.arch.b.i<PhotoGalleryItem, RecyclerView.x> {

    private static final c.c_2<PhotoGalleryItem> ITEM_CALLBACK = new c.c_2<PhotoGalleryItem>() {

        @Override
        public boolean a(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean b(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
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
    public int a() {
        // Example: 10 items while LOADING gives 11, with the footer at position 10.
        return super.a() + (hasFooter() ? 1 : 0);
    }

    @Override
    public long a_(int position) {
        // Footer positions and null placeholder items both get -1.
        if (position < super.a()) {
            PhotoGalleryItem event = a(position);
            return event == null ? -1 : event.getId();
        }
        return -1;
    }

    // view type 0 is a photo row, 1 the network state footer
    @Override
    public int b(int position) {
        if (hasFooter() && position == a() - 1) {
            return 1;
        }
        return 0;
    }

    @Override
    public RecyclerView.x b(ViewGroup parent, int viewType) {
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
    public void a(RecyclerView.x holder, int position) {
        switch (b(position)) {
            case 0:
                WinnerDetailViewHolder viewHolder = (WinnerDetailViewHolder) holder;
                viewHolder.bind(a(position));
                break;
            case 1:
                NetworkStateViewHolder viewHolder2 = (NetworkStateViewHolder) holder;
                viewHolder2.bindTo(networkState);
                break;
            default:
                throw new AssertionError("unknown view type");
        }
    }

    /**
     * The old footer flag must be taken before assigning. The index passed is super.a(), where the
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
                f(super.a());
            } else {
                e(super.a());
            }
        } else if (newExtraRow && previousState != newNetworkState) {
            d(super.a());
        }
    }

}
