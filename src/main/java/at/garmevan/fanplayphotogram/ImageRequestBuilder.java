/*
 * Extends Glide's RequestBuilder so that chained calls return ImageRequestBuilder.
 * optionalCenterCrop, fallback and fitCenter each get the builder's options as ImageOptions, then
 * store the changed options back in requestOptions. If getMutableOptions already returns
 * ImageOptions, that object is used; otherwise the current requestOptions are copied into a fresh
 * one. The other overrides call the base method and cast its result, which relies on the base
 * returning this builder.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * The constructor is package-private, so code in other packages gets builders from
     * ImageRequestManager.as rather than constructing them.
     */
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        // When the options are not ImageOptions, apply copies their settings into a new
        // ImageOptions, so nothing set earlier is lost before the crop is added.
        ImageOptions options = getMutableOptions() instanceof ImageOptions ?
                (ImageOptions) this.getMutableOptions() :
                new ImageOptions().apply(this.requestOptions);
        this.requestOptions = options.optionalCenterCrop();
        return this;
    }

    public ImageRequestBuilder<TranscodeType> fallback(int fallbackResourceId) {
        ImageOptions options = getMutableOptions() instanceof ImageOptions ?
                (ImageOptions) this.getMutableOptions() :
                new ImageOptions().apply(this.requestOptions);
        this.requestOptions = options.fallback(fallbackResourceId);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (ImageRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    public ImageRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.load(model);
    }

    public ImageRequestBuilder<TranscodeType> fitCenter() {
        ImageOptions options = getMutableOptions() instanceof ImageOptions ?
                (ImageOptions) this.getMutableOptions() :
                new ImageOptions().apply(this.requestOptions);
        this.requestOptions = options.fitCenter();
        return this;
    }

    public ImageRequestBuilder<TranscodeType> clone() {
        return (ImageRequestBuilder<TranscodeType>) super.clone();
    }

}
