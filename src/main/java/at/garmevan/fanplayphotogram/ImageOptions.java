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
 * Each base option setter is overridden to delegate to a typed method, so chained calls keep
 * returning ImageOptions.
 */
public final class ImageOptions extends RequestOptions implements Cloneable {
    public final ImageOptions cloneOptions() {
        // Assumes the base clone keeps the runtime class, or this cast fails.
        return (ImageOptions) super.clone();
    }

    @Override
    public RequestOptions clone() {
        return cloneOptions();
    }

    public final ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.sizeMultiplier(sizeMultiplier);
    }

    public final ImageOptions fallbackResource(int fallbackResId) {
        return (ImageOptions) super.fallback(fallbackResId);
    }

    @Override
    public RequestOptions fallback(int fallbackResId) {
        return fallbackResource(fallbackResId);
    }

    public final ImageOptions overrideSize(int width, int height) {
        return (ImageOptions) super.override(width, height);
    }

    @Override
    public RequestOptions override(int width, int height) {
        return overrideSize(width, height);
    }

    public final ImageOptions priority(Priority priority) {
        return (ImageOptions) super.priority(priority);
    }

    public final ImageOptions signature(Key signature) {
        return (ImageOptions) super.signature(signature);
    }

    public final <T> ImageOptions setOption(Option<T> option, T value) {
        return (ImageOptions) super.set(option, value);
    }

    @Override
    public <T> RequestOptions set(Option<T> option, T value) {
        return setOption(option, value);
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

    public final ImageOptions applyOptions(RequestOptions other) {
        return (ImageOptions) super.apply(other);
    }

    @Override
    public RequestOptions apply(RequestOptions other) {
        return applyOptions(other);
    }

    public final ImageOptions decodeType(Class<?> type) {
        return (ImageOptions) super.decode(type);
    }

    @Override
    public RequestOptions decode(Class<?> type) {
        return decodeType(type);
    }

    public final ImageOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageOptions) super.skipMemoryCache(skipMemoryCache);
    }

    public final ImageOptions lockOptions() {
        return (ImageOptions) super.lock();
    }

    @Override
    public RequestOptions lock() {
        return lockOptions();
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
