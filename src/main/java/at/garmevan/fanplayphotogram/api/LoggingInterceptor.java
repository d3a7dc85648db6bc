/*
 * Logs each request URL and how long the rest of the chain takes to return its response.
 */
package at.garmevan.fanplayphotogram.api;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingInterceptor implements Interceptor {
    private Logger logger = LoggerFactory.getLogger(LoggingInterceptor.class);


    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        logger.debug("send request {}", request.url());
        long started = System.nanoTime();

        // If proceed throws, the timing line is not logged and the exception passes on to the
        // caller.
        Response response = chain.proceed(request);

        long finished = System.nanoTime();
        // nanoTime differences are in nanoseconds, and dividing by 1,000,000.0 gives fractional
        // milliseconds, so 2,500,000 ns is logged as 2.5ms.
        double duration = (finished - started) / 1000000.0;
        logger.debug("received response for {} in {}ms", response.request().url(), duration);

        return response;
    }
}
