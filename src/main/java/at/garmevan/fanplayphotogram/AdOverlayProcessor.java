/*
 * Turns the base photo processor's bottom bar into an ad for one event, using content loaded from
 * the server. getCampId does all the network work. It calls the ad info API, keeps the template,
 * message lines, banner text and colours, and downloads the sponsor and organiser images over the
 * app's HTTP client. The overriding getters then return those values and fall back to the base
 * defaults when a value is missing. The getters only show the ad after getCampId has run; until
 * then both colour fields hold 0, which is fully transparent.
 */
package at.garmevan.fanplayphotogram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.AdInfoRequest;
import at.garmevan.fanplayphotogram.model.AdInfoResponse;
import at.garmevan.fanplayphotogram.model.MyColor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Call;
import retrofit2.Response;

public class AdOverlayProcessor extends PhotoOverlayProcessor {
    private long eventId;
    private int textColor;
    private int bannerColor;
    private String bannerText;
    private String[] lines;
    private Bitmap adImage;
    private Bitmap orgImage;
    private int template;
    private Logger logger = LoggerFactory.getLogger(AdOverlayProcessor.class);

    public AdOverlayProcessor(PhotogrammApplication application, long eventId, File file) {
        super(application, file);
        this.eventId = eventId;
    }

    /**
     * Packs the server colour into an ARGB int; a null colour returns the fallback unchanged.
     */
    private static int toArgb(MyColor color, int fallback) {
        return color != null ? Color.argb(color.getA(), color.getR(), color.getG(), color.getB()
        ) : fallback;
    }

    /**
     * Downloads an image on the calling thread. A null URL means no image and returns null. I/O
     * errors and non-2xx statuses throw TransientException. BitmapFactory returns null for bytes
     * it cannot decode, and the getters treat that as no image.
     */
    private Bitmap fetchBitmap(String tag, String url) {
        if (url == null) {
            return null;
        }
        logger.debug("fetching {} from {}", tag, url);

        OkHttpClient httpClient = app.getHttpClient();
        Request request = new Request.Builder().url(url).build();
        okhttp3.Response response;
        try {
            response = httpClient.newCall(request).execute();
        } catch (IOException e) {
            logger.warn("cannot fetch {}", tag, e);
            throw new TransientException("fetch image failed", e);
        }

        if (!response.isSuccessful()) {
            logger.warn("http request for {} failed: {}", tag, response);
            response.close();
            throw new TransientException("fetch image failed");
        }

        logger.debug("converting {} to bitmap", tag);
        Bitmap bmp;
        // try-with-resources closes the body stream once decoding ends, whether it succeeds or
        // fails.
        try (InputStream is = response.body().byteStream()) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            logger.warn("cannot convert {} to bitmap", tag, e);
            throw new TransientException("cannot convert image to bitmap");
        }
        return bmp;
    }

    @Override
    public long getCampId() {
        ApiService api = app.getApi();

        // execute() blocks until the server answers, so the caller waits for the ad info and for
        // both image downloads.
        Call<AdInfoResponse> call = api.getAdInfo(eventId, new AdInfoRequest());
        logger.debug("requesting ad info");
        try {
            Response<AdInfoResponse> response = call.execute();
            if (response.isSuccessful()) {
                logger.debug("received valid ad info response");
                AdInfoResponse adInfoResponse = response.body();
                template = adInfoResponse.getTemplate();
                if (adInfoResponse.getMessage() != null) {
                    // Each newline in the message becomes one overlay text line, so "A\nB" gives
                    // two lines. Without a message, the base date lines stay.
                    lines = adInfoResponse.getMessage().split("\n");
                }
                bannerText = adInfoResponse.getBannerText();
                // Integer.MIN_VALUE is 0x80000000, which is alpha 128 with black: the same
                // semi-transparent black as the base background.
                bannerColor = toArgb(adInfoResponse.getBannerColor(), Integer.MIN_VALUE /*semi transparent*/);
                textColor = toArgb(adInfoResponse.getTextColor(), Color.WHITE);
                // fetch images too
                adImage = fetchBitmap("sponsor image", adInfoResponse.getAdimage());
                orgImage = fetchBitmap("org image", adInfoResponse.getOrgimage());

                return adInfoResponse.getCampId(); // got successful response
            } else {
                logger.warn("received ad info error, status: {}, message: {}", response.code(),
                        response.message());
                try {
                    String errorBody = response.errorBody().string();
                    logger.error("errorBody: {}", errorBody);
                } catch (IOException e) {
                    logger.info("cannot retrieve error body", e);
                }
                // Every non-2xx answer ends here after its error body is logged, so callers only
                // see the exception.
                throw new TransientException("problem to fetch ad info");
            }
        } catch (IOException e) {
            logger.info("problem to fetch ad info", e);
            throw new TransientException("problem to fetch ad info", e);
        }
    }

    @Override
    public int getTextColor() {
        return textColor;
    }

    @Override
    public String getTitle() {
        if (bannerText != null) {
            return bannerText;
        }
        return super.getTitle();
    }

    @Override
    public int getBackgroundColor() {
        return bannerColor;
    }

    @Override
    public String[] getLines() {
        if (lines != null) {
            return lines;
        }
        return super.getLines();
    }

    @Override
    public Bitmap getCenterImage() {
        // The organiser image fills the center slot and the sponsor image fills the left slot.
        if (orgImage != null) {
            return orgImage;
        }
        return super.getCenterImage();
    }

    @Override
    public Bitmap getLeftImage() {
        if (adImage != null) {
            return adImage;
        }
        return super.getLeftImage();
    }
}
