/*
 * Replaces Glide's loader for GlideUrl requests with an OkHttp-backed one built on the
 * application's shared client, so image downloads use the same timeouts and interceptors as API
 * calls.
 */
package at.garmevan.fanplayphotogram;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;

import java.io.InputStream;

import okhttp3.OkHttpClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyClientGlideModule extends AppGlideModule {

    private Logger logger = LoggerFactory.getLogger(MyClientGlideModule.class);

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // The cast assumes the context Glide passes in is the PhotogrammApplication instance,
        // whose client is built in its onCreate.
        OkHttpClient client = ((PhotogrammApplication) context).getHttpClient();
        logger.info("initialize Glide with client {}", client);
        registry.replace(GlideUrl.class, InputStream.class,
                new OkHttpUrlLoader.Factory(client));
    }

}
