/*
 * Replaces the placeholder Authorization value X-Device, set through the ApiService annotations,
 * with the header the application returns. That header is fetched again for every matching
 * request.
 */
package at.garmevan.fanplayphotogram.api;

import at.garmevan.fanplayphotogram.PhotogrammApplication;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHeaderInterceptor implements Interceptor {
    private Logger logger = LoggerFactory.getLogger(AuthHeaderInterceptor.class);
    private PhotogrammApplication application;

    public AuthHeaderInterceptor (PhotogrammApplication app) {
        application = app;
     }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // Only an exact X-Device value is swapped. Requests without the header, or with any other
        // value, pass on unchanged, and header() replaces rather than adds, so one Authorization
        // line is sent.
        if ("X-Device".equals(request.header("Authorization"))) {
            logger.debug("setting device authorization header");

            request = request.newBuilder()
                    .header("Authorization", application.getAuthHeader())
                    .build();
        }

        return chain.proceed(request);
    }
}
