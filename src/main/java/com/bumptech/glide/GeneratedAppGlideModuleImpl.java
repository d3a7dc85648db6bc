/*
 * Forwards Glide's setup calls to one MyClientGlideModule, created in the constructor: options,
 * component registration and the manifest parsing choice. Both applyOptions and registerComponents
 * reach that same instance. The class also gives Glide a factory, so every request manager it
 * builds is the app's own ImageRequestManager type.
 */
package com.bumptech.glide;

import android.content.Context;

import at.garmevan.fanplayphotogram.ImageRequestManager;
import at.garmevan.fanplayphotogram.MyClientGlideModule;

import com.bumptech.glide.manager.RequestManagerRetriever;

import java.util.Collections;
import java.util.Set;

/**
 * Stands in for the class Glide's annotation processor would generate: Glide loads it by name and
 * hands it the app's module (MyClientGlideModule) and request manager (ImageRequestManager).
 */
public final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyClientGlideModule appGlideModule;

    public GeneratedAppGlideModuleImpl() {
        appGlideModule = new MyClientGlideModule();
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    /**
     * An empty set excludes no library module.
     */
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each call builds a fresh ImageRequestManager from the arguments Glide passes in, so
        // loads started through Glide.with go through that class.
        return (glide, lifecycle, treeNode, context) ->
                new ImageRequestManager(glide, lifecycle, treeNode, context);
    }
}
