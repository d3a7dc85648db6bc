/*
 * Adds an Accept-Language header to every request, built from the system locale list rather than
 * the app's resources, giving de-AT,en-US for two configured languages. header() replaces any
 * value already set.
 */
package at.garmevan.fanplayphotogram.api;

import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class LanguageInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).toLanguageTags();

        Request request = chain.request().newBuilder()
                .header("Accept-Language", language)
                .build();

        return chain.proceed(request);
    }
}
