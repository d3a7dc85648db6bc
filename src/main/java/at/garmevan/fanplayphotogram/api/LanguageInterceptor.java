package at.garmevan.fanplayphotogram.api;

import android.content.res.Resources;
import android.support.v4.os.ConfigurationCompat;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds an Accept-Language header, taken from the system locale list, to every request, so the
 * server's texts follow the device settings.
 */
public class LanguageInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        String language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).b();

        Request request = chain.request().e()
                .a("Accept-Language", language)
                .b();

        return chain.proceed(request);
    }
}
