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
 * Grid of winner cells, followed by one status footer row while the state is non-null and not
 * LOADED.
 */
public class GridPhotoAdapter extends android.arch.paging.PagedListAdapter<PhotoGalleryItem, RecyclerView.ViewHolder> {

	private static final DiffUtil.ItemCallback<PhotoGalleryItem> ITEM_CALLBACK = new DiffUtil.ItemCallback<PhotoGalleryItem>() {

		@Override
		public boolean areItemsTheSame(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
			return oldItem.getId() == newItem.getId();
		}

		@Override
		public boolean areContentsTheSame(PhotoGalleryItem oldItem, PhotoGalleryItem newItem) {
			// equals compares the id alone, so what the cell shows is compared first
			if (oldItem.getWinnerRank() != newItem.getWinnerRank()
					|| !Objects.equals(oldItem.getTitle(), newItem.getTitle())
					|| !Objects.equals(oldItem.getSubtitle(), newItem.getSubtitle())
					|| !Objects.equals(oldItem.getTn(), newItem.getTn())) {
				return false;
			}
			return oldItem.equals(newItem);
		}
	};

	private NetworkState networkState;

	private ImageRequestManager imageLoader;

	private Runnable retryCallback;

	public GridPhotoAdapter(ImageRequestManager imageLoader, Runnable retryCallback) {
		super(ITEM_CALLBACK);

		this.imageLoader = imageLoader;
		this.retryCallback = retryCallback;

	}

	private boolean hasFooter() {
		return networkState != null && networkState != NetworkState.LOADED;
	}

	@Override
	public int getItemCount() {
		return super.getItemCount() + (hasFooter() ? 1 : 0);
	}

	// view type 0 is a winner row, 1 the network state footer
	@Override
	public int getItemViewType(int position) {
		// The footer is always last. With 6 items and a footer, getItemCount() is 7 and position 6 is type 1.
		if (hasFooter() && position == getItemCount() - 1) {
			return 1;
		}
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
			case 0:
				return WinnerViewHolder.create(parent, imageLoader);
			case 1:
				return NetworkStateViewHolder.create(parent, retryCallback);
			default:
				throw new IllegalArgumentException("unknown view type");
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The holder's class must match the type getItemViewType(position) gives, or the cast throws
		// ClassCastException.
		switch (getItemViewType(position)) {
			case 0:
				((WinnerViewHolder) holder).bind(getItem(position));
				break;
			case 1:
				((NetworkStateViewHolder) holder).bindTo(networkState);
				break;
			default:
				throw new AssertionError("unknown view type");
		}
	}

	/**
	 * Capture the footer flag before assigning. The index passed is super.getItemCount(), where the footer
	 * sits, and states are compared by reference.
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
