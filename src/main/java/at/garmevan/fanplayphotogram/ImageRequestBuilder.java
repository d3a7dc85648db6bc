package at.garmevan.fanplayphotogram;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

/**
 * Builder whose crop and fallback helpers always store an ImageOptions in the options field.
 */
public class ImageRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    ImageRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public ImageRequestBuilder<TranscodeType> optionalCenterCrop() {
        // Plain RequestOptions are first copied into ImageOptions so the typed setter can be
        // applied.
        ImageOptions options = e() instanceof ImageOptions ?
                (ImageOptions) this.e() :
                new ImageOptions().applyOptions(this.b);
        this.b = options.optionalCenterCrop();
        return this;
    }

    public ImageRequestBuilder<TranscodeType> fallbackResource(int fallbackResourceId) {
        ImageOptions options = e() instanceof ImageOptions ?
                (ImageOptions) this.e() :
                new ImageOptions().applyOptions(this.b);
        this.b = options.fallbackResource(fallbackResourceId);
        return this;
    }

    public ImageRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        return (ImageRequestBuilder<TranscodeType>) super.b(requestListener);
    }

    public ImageRequestBuilder<TranscodeType> apply(RequestOptions requestOptions) {
        return (ImageRequestBuilder<TranscodeType>) super.b(requestOptions);
    }

    public ImageRequestBuilder<TranscodeType> load(Object model) {
        return (ImageRequestBuilder<TranscodeType>) super.b(model);
    }

    public ImageRequestBuilder<TranscodeType> fitCenter() {
        ImageOptions options = e() instanceof ImageOptions ?
                (ImageOptions) this.e() :
                new ImageOptions().applyOptions(this.b);
        this.b = options.fitCenter();
        return this;
    }

    @Override
    public RequestBuilder<TranscodeType> b(RequestListener<TranscodeType> requestListener) {
        return listener(requestListener);
    }

    @Override
    public RequestBuilder<TranscodeType> b(RequestOptions requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public RequestBuilder<TranscodeType> b(Object model) {
        return load(model);
    }

    public ImageRequestBuilder<TranscodeType> cloneBuilder() {
        return (ImageRequestBuilder<TranscodeType>) super.d();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneBuilder();
    }

    @Override
    public RequestBuilder<TranscodeType> d() {
        return cloneBuilder();
    }
}
