/*
 * Shows one event row with its name, subtitle and image. The image is loaded through the supplied
 * ImageRequestManager, or a placeholder is shown when the event has no image. bind stores the
 * event so that a tap on the recycled view opens the check-in screen for the event currently
 * shown, passing its code as an extra.
 */
package at.garmevan.fanplayphotogram.events;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.activity.EventCheckinActivity;
import at.garmevan.fanplayphotogram.model.EventItem;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class EventViewHolder extends RecyclerView.ViewHolder {
    private TextView nameView;
    private TextView subtitleView;
    private ImageView imageView;

    /**
     * This is null until the first bind, and taps are ignored until then.
     */
    private EventItem event;
    private ImageRequestManager imageLoader;

    private EventViewHolder(View view, ImageRequestManager imageLoader) {
        super(view);
        this.imageLoader = imageLoader;
        this.nameView = view.findViewById(R.id.name);
        this.subtitleView = view.findViewById(R.id.subtitle);
        this.imageView = view.findViewById(R.id.image);

        view.setOnClickListener(v -> {
            if (event != null) {
                PhotogrammApplication.get(view.getContext()).recordCheckout();

                Intent intent = new Intent(view.getContext(), EventCheckinActivity.class);
                // The receiving activity has to read the code under this same key.
                intent.putExtra("event_code", event.getCode());

                view.getContext().startActivity(intent);
            }
        });
    }

    public static EventViewHolder create (ViewGroup parent, ImageRequestManager imageLoader) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_event, parent, false);
        return new EventViewHolder(view, imageLoader);
    }

    private void loadImage(ImageView view, String url) {
        // Every image request carries the same Authorization header, which is part of the GlideUrl
        // model.
        GlideUrl glideUrl = new GlideUrl(url,
                new LazyHeaders.Builder()
                        .addHeader("Authorization", "X-Device").build());

        imageLoader.asBitmap()
                .fallback(R.drawable.ic_insert_photo_black_48dp)
                .fitCenter()
                .load(glideUrl)
                .into(view);
    }

    public void bind(EventItem event) {
        this.event = event;
        nameView.setText(event.getName());
        subtitleView.setText(event.getSubtitle());

        String imageUrl = event.getImage();
        if (imageUrl != null) {
            loadImage(imageView, imageUrl);
        } else {
            // Cancels any request still pending for this recycled view, so an older image cannot
            // land over the placeholder later.
            imageLoader.clear(imageView);
            imageView.setImageDrawable(imageView.getContext().getResources().getDrawable(R.drawable.ic_insert_photo_black_48dp));
        }
    }

}
