/*
 * Subclasses Glide's RequestManager so that typed loads start from an ImageRequestBuilder bound to
 * this manager. Options handed to the manager are always stored as ImageOptions, and a plain
 * RequestOptions is converted by copying it into a new instance.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestManager extends RequestManager {
    public ImageRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    public ImageRequestBuilder<Bitmap> asBitmap() {
        return (ImageRequestBuilder<Bitmap>)(super.asBitmap());
    }

    /**
     * Every typed load made through as gets a new builder that shares this manager's Glide
     * instance and context.
     */
    public <ResourceType> ImageRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // glide and context are the inherited fields passed on to the builder.
        return new ImageRequestBuilder<>(glide, this, resourceClass, context);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        super.setRequestOptions((requestOptions instanceof ImageOptions) ?
            requestOptions :
            new ImageOptions().apply(requestOptions));
    }
}
