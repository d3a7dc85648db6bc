/*
 * Extends Glide's RequestOptions so that every option setter, clone and lock returns ImageOptions.
 * Each override calls the base method and casts its result. The casts depend on the base methods
 * returning an object whose runtime class is ImageOptions.
 */
package at.garmevan.fanplayphotogram;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.RequestOptions;

/**
 * Each base option setter is overridden with ImageOptions as its return type, so chained calls
 * keep returning ImageOptions.
 */
public final class ImageOptions extends RequestOptions implements Cloneable {
    /**
     * Object.clone keeps the runtime class, so the clone of an ImageOptions is again an
     * ImageOptions and the cast succeeds.
     */
    public final ImageOptions clone() {
        return (ImageOptions) super.clone();
    }

    public final ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final ImageOptions fallback(int fallbackResId) {
        return (ImageOptions) super.fallback(fallbackResId);
    }

    public final ImageOptions override(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    public final ImageOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    public final ImageOptions signature(Key signature) {
        return (ImageOptions) super.signature(signature);
    }

    /**
     * The method is generic over the option's value type T, so the compiler checks that value
     * matches the Option key it is stored under.
     */
    public final <T> ImageOptions set(Option<T> option, T value) {
        return (ImageOptions) super.set(option, value);
    }

    public final ImageOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.diskCacheStrategy(strategy);
    }

    public final ImageOptions transform(Transformation<Bitmap> transformation) {
        return (ImageOptions) super.transform(transformation);
    }

    public final ImageOptions downsample(DownsampleStrategy strategy) {
        return (ImageOptions) super.downsample(strategy);
    }

    /**
     * Merges the settings of other into this instance, and other may be a plain RequestOptions.
     * ImageRequestBuilder and ImageRequestManager use this to turn base options into ImageOptions
     * without losing any setting.
     */
    public final ImageOptions apply(RequestOptions other) {
        return (ImageOptions) super.apply(other);
    }

    public final ImageOptions decode(Class<?> type) {
        return (ImageOptions) super.decode(type);
    }

    public final ImageOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageOptions) super.skipMemoryCache(skipMemoryCache);
    }

    /**
     * After locking, Glide treats these options as fixed, so later changes belong on a clone()
     * rather than on this instance.
     */
    public final ImageOptions lock() {
        return (ImageOptions) super.lock();
    }

    public final ImageOptions useAnimationPool(boolean useAnimationPool) {
        return (ImageOptions) super.useAnimationPool(useAnimationPool);
    }

    public final ImageOptions optionalCenterCrop() {
        return (ImageOptions) super.optionalCenterCrop();
    }

    public final ImageOptions centerCrop() {
        return (ImageOptions) super.centerCrop();
    }

    public final ImageOptions fitCenter() {
        return (ImageOptions) super.fitCenter();
    }

    public final ImageOptions centerInside() {
        return (ImageOptions) super.centerInside();
    }

    public final ImageOptions optionalFitCenter() {
        return (ImageOptions) super.optionalFitCenter();
    }

    public final ImageOptions circleCrop() {
        return (ImageOptions) super.circleCrop();
    }
}
