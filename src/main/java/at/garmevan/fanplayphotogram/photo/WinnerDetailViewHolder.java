/*
 * Row holder for the full-size winner photo. bind stores the item and either loads its image URL
 * with Glide through the shared ImageRequestManager or, when there is no URL, cancels any pending
 * load and shows a placeholder icon. A progress bar is shown while a load runs, and the request
 * listener hides it on success or failure; a failure also shows a long toast. The image is fitted
 * whole into the view rather than cropped.
 */
package at.garmevan.fanplayphotogram.photo;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.model.PhotoGalleryItem;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.target.Target;

public class WinnerDetailViewHolder extends RecyclerView.ViewHolder {

    private ImageRequestManager imageLoader;

    private ImageView imageView;
    private PhotoGalleryItem item;

    private ProgressBar progressBar;

    public WinnerDetailViewHolder(View view, ImageRequestManager imageLoader) {
        super(view);
        this.imageLoader = imageLoader;

        // Both views come from item_winner_detail, the layout that create inflates.
        progressBar = itemView.findViewById(R.id.progressBar);
        imageView = itemView.findViewById(R.id.image);

    }

    public static WinnerDetailViewHolder create(ViewGroup parent, ImageRequestManager imageLoader) {
        View view = LayoutInflater.from(parent.getContext())
                                  .inflate(R.layout.item_winner_detail, parent, false);
        return new WinnerDetailViewHolder(view, imageLoader);
    }

    private void loadImage(final ImageView view, String url) {
        progressBar.setVisibility(View.VISIBLE);

        // Every image request carries the same fixed Authorization header value.
        com.bumptech.glide.load.model.LazyHeaders headers = new com.bumptech.glide.load.model.LazyHeaders.Builder().addHeader("Authorization", "X-Device")
                                            .build();

        // Wrapping the URL in a GlideUrl makes Glide send these headers with the request.
        com.bumptech.glide.load.model.GlideUrl glideUrl = new com.bumptech.glide.load.model.GlideUrl(url, headers);

        imageLoader.asBitmap()
                   .fallback(R.drawable.ic_insert_photo_black_48dp)
                   .fitCenter()
                   .listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {
                       @Override
                       public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                           progressBar.setVisibility(View.GONE);
                           // Returning false lets Glide go on and set the bitmap on the view.
                           return false;
                       }

                       @Override
                       public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                           progressBar.setVisibility(View.GONE);
                           Toast.makeText(view.getContext(), R.string.error_techproblem, Toast.LENGTH_LONG)
                                .show();
                           // Returning false leaves Glide's own failure handling for the target in
                           // place.
                           return false;
                       }
                   })
                   .load(glideUrl)
                   .into(view);
    }

    public void bind(PhotoGalleryItem photoItem) {

        this.item = photoItem;

        String imgUrl = item.getImage();
        if (imgUrl != null) {
            loadImage(imageView, imgUrl);
        } else {
            // Clearing cancels a load still running for a recycled row, so an earlier photo cannot
            // arrive after the placeholder is shown.
            imageLoader.clear(imageView);
            imageView.setImageDrawable(imageView.getContext()
                                                .getResources()
                                                .getDrawable(R.drawable.ic_insert_photo_black_48dp));
        }

    }
}
