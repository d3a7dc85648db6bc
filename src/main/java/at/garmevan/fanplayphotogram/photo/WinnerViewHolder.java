/*
 * Grid cell holder for a winner. bind shows the thumbnail through Glide along with the title,
 * subtitle and rank badge, and keeps the item so that a tap can open WinnerDetailActivity with the
 * item's id in the "photo" extra. With no thumbnail URL it cancels any pending load and shows a
 * placeholder icon instead. The click listener is set once in the constructor and reads the item
 * field at click time, so it follows the latest bind.
 */
package at.garmevan.fanplayphotogram.photo;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.activity.WinnerDetailActivity;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;
import at.garmevan.fanplayphotogram.view.BadgeView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WinnerViewHolder extends RecyclerView.ViewHolder {

    private static final Logger logger = LoggerFactory.getLogger(WinnerViewHolder.class);

    private ImageRequestManager imageLoader;

    private ImageView imageView;
    private PhotoGalleryItem item;
    private TextView titleView;
    private TextView subtitleView;

    private BadgeView badgeView;

    public WinnerViewHolder(View view, ImageRequestManager imageLoader) {
        super(view);
        this.imageLoader = imageLoader;
        imageView = view.findViewById(R.id.image);
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);

        view.setOnClickListener(v -> {

            // A cell tapped before its first bind has no item, and the tap does nothing.
            if (item != null) {
                Intent intent = new Intent(view.getContext(), WinnerDetailActivity.class);
                // Only the id goes into the intent, not the item itself.
                intent.putExtra("photo", item.getId());

                view.getContext()
                    .startActivity(intent);
            }

        });

        badgeView = view.findViewById(R.id.badge);

    }

    public static WinnerViewHolder create(ViewGroup parent, ImageRequestManager imageLoader) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.item_winner, parent, false);
        return new WinnerViewHolder(view, imageLoader);
    }

    private void loadImage(final ImageView view, String url) {

        com.bumptech.glide.load.model.LazyHeaders headers = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "X-Device")
                                            .build();

        com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers);

        // optionalCenterCrop fills the cell by cropping and is skipped, rather than failing, for
        // resource types it cannot transform; unlike the detail view, there is no progress bar or
        // error toast here.
        imageLoader.asBitmap()
                   .fallback(R.drawable.ic_insert_photo_black_48dp)
                   .optionalCenterCrop()
                   .load(glideUrl)
                   .into(view);

    }

    public void bind(PhotoGalleryItem photoItem) {

        this.item = photoItem;

        // The grid loads the thumbnail tn, while the detail view loads image.
        String imgUrl = item.getTn();
        if (imgUrl != null) {
            loadImage(imageView, imgUrl);
        } else {
            // Cancels any load still running from an earlier bind of this recycled cell before the
            // placeholder is set.
            imageLoader.clear(imageView);
            imageView.setImageDrawable(imageView.getContext()
                                                .getResources()
                                                .getDrawable(R.drawable.ic_insert_photo_black_48dp));
        }

        titleView.setText(item.getTitle());
        subtitleView.setText(item.getSubtitle());

        // winnerRank is 0 unless it was set on the item.
        badgeView.setRank(photoItem.getWinnerRank());

    }

}
