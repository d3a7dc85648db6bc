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
        return (ImageOptions) super.p();
    }

    public final ImageOptions sizeMultiplier(float sizeMultiplier) {
        return (ImageOptions) super.b(sizeMultiplier);
    }

    public final ImageOptions fallbackResource(int fallbackResId) {
        return (ImageOptions) super.b(fallbackResId);
    }

    public final ImageOptions overrideSize(int width, int height) {
        return (ImageOptions) super.b(width, height);
    }

    public final ImageOptions priority(Priority priority) {
        return (ImageOptions) super.b(priority);
    }

    public final ImageOptions signature(Key signature) {
        return (ImageOptions) super.b(signature);
    }

    public final <T> ImageOptions setOption(Option<T> option, T value) {
        return (ImageOptions) super.b(option, value);
    }

    public final ImageOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        return (ImageOptions) super.b(strategy);
    }

    public final ImageOptions transform(Transformation<Bitmap> transformation) {
        return (ImageOptions) super.b(transformation);
    }

    public final ImageOptions downsample(DownsampleStrategy strategy) {
        return (ImageOptions) super.b(strategy);
    }

    public final ImageOptions applyOptions(RequestOptions other) {
        return (ImageOptions) super.b(other);
    }

    public final ImageOptions decodeType(Class<?> type) {
        return (ImageOptions) super.b(type);
    }

    public final ImageOptions skipMemoryCache(boolean skipMemoryCache) {
        return (ImageOptions) super.d(skipMemoryCache);
    }

    public final ImageOptions lockOptions() {
        return (ImageOptions) super.o();
    }

    public final ImageOptions useAnimationPool(boolean useAnimationPool) {
        return (ImageOptions) super.c(useAnimationPool);
    }

    @Override
    public RequestOptions b(float sizeMultiplier) {
        return sizeMultiplier(sizeMultiplier);
    }

    @Override
    public RequestOptions b(int fallbackResId) {
        return fallbackResource(fallbackResId);
    }

    @Override
    public RequestOptions b(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public RequestOptions b(Priority priority) {
        return priority(priority);
    }

    @Override
    public RequestOptions b(Key signature) {
        return signature(signature);
    }

    @Override
    public <T> RequestOptions b(Option<T> option, T value) {
        return setOption(option, value);
    }

    @Override
    public RequestOptions b(DiskCacheStrategy strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public RequestOptions b(Transformation<Bitmap> transformation) {
        return transform(transformation);
    }

    @Override
    public RequestOptions b(DownsampleStrategy strategy) {
        return downsample(strategy);
    }

    @Override
    public RequestOptions b(RequestOptions other) {
        return applyOptions(other);
    }

    @Override
    public RequestOptions b(Class<?> type) {
        return decodeType(type);
    }

    public final ImageOptions optionalCenterCrop() {
        return (ImageOptions) super.n();
    }

    @Override
    public RequestOptions c(boolean useAnimationPool) {
        return useAnimationPool(useAnimationPool);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneOptions();
    }

    public final ImageOptions centerCrop() {
        return (ImageOptions) super.m();
    }

    @Override
    public RequestOptions d(boolean skipMemoryCache) {
        return skipMemoryCache(skipMemoryCache);
    }

    public final ImageOptions fitCenter() {
        return (ImageOptions) super.l();
    }

    public final ImageOptions centerInside() {
        return (ImageOptions) super.k();
    }

    public final ImageOptions optionalFitCenter() {
        return (ImageOptions) super.j();
    }

    public final ImageOptions circleCrop() {
        return (ImageOptions) super.i();
    }

    @Override
    public RequestOptions i() {
        return circleCrop();
    }

    @Override
    public RequestOptions j() {
        return optionalFitCenter();
    }

    @Override
    public RequestOptions k() {
        return centerInside();
    }

    @Override
    public RequestOptions l() {
        return fitCenter();
    }

    @Override
    public RequestOptions m() {
        return centerCrop();
    }

    @Override
    public RequestOptions n() {
        return optionalCenterCrop();
    }

    @Override
    public RequestOptions o() {
        return lockOptions();
    }

    @Override
    public RequestOptions p() {
        return cloneOptions();
    }
}
