/*
 * Draws an info bar onto a photo file and writes the result as a new upright JPEG. process runs
 * readBitmap, setupCanvas, drawOverlay and saveProcessedImage in that fixed order. These steps
 * share state through the bitmap, EXIF, orientation and size fields, so each instance handles one
 * file. The canvas is rotated so that drawing uses upright coordinates on the still unrotated
 * pixels; rotateBitmap then turns the pixels upright before saving. Text, colours and images come
 * from overridable getters. Their defaults give a date, a fixed phrase and no images. The saved
 * file gets chosen EXIF tags from the source and a copy in the public pictures folder.
 */
package at.garmevan.fanplayphotogram;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Environment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * this class overlays the selected image with a bottom bar containing text and image, therefore it
 * read the EXIF attributes, rotates the bitmap and draws the overlay and copies the source image
 * plus the EXIF data to the new image.
 */
public abstract class PhotoOverlayProcessor {
    /**
     * These tags are copied from the source EXIF to the output. Orientation is not among them, so
     * the saved file carries no rotation tag and its pixels must already be upright.
     */
    private static final String[] EXIF_TAGS = {"ApertureValue",
            "Artist",
            "Copyright",
            "DateTime",
            "DateTimeDigitized",
            "DateTimeOriginal",
            "ExifVersion",
            "ExposureTime",
            "FNumber",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "ImageLength",
            "ImageWidth",
            "ISOSpeedRatings",
            "Make",
            "Model",
            "SubSecTime",
            "SubSecTimeDigitized",
            "SubSecTimeOriginal",
            "WhiteBalance"
    };
    protected PhotogrammApplication app;
    private File file;
    /**
     * Size of the pixels as stored. For 90 or 270 degree orientations this is the upright size
     * with width and height swapped.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private ExifInterface exif;
    private Canvas canvas;
    /**
     * Upright drawing size set by setupCanvas; every overlay coordinate in drawOverlay is based on
     * these.
     */
    private int canvasWidth;
    private int canvasHeight;
    private int orientation;
    private Bitmap bitmap;
    private Logger logger = LoggerFactory.getLogger(PhotoOverlayProcessor.class);

    public PhotoOverlayProcessor(PhotogrammApplication application, File file) {
        this.app = application;
        this.file = file;
    }

    public long getCampId() { //FIXME make it abstract?
        return 0L;
    }

    /**
     * Returns the widest line in pixels at the paint's current text size; an empty array gives 0.
     */
    private float maxTextWidth(String[] lines, Paint paint) {
        float max = 0f;
        for (String line : lines) {
            float width = paint.measureText(line);
            if (width > max) {
                max = width;
            }
        }
        return max;
    }

    /**
     * Scales the bitmap to fit inside rect while keeping its aspect ratio. Leftover width goes by
     * placement (0 left, 1 center, 2 right); leftover height is always split evenly. Example: a
     * 300x100 rect and a 200x200 bitmap give zooms 1.5 and 0.5, so height limits. Then free = 300
     * - 200*0.5 = 200, and placement 0 draws into the left 100x100. A null or zero-sized bitmap
     * draws nothing.
     */
    private void drawBitmapInRect(Bitmap bitmap, RectF rect, int placement, Canvas canvas, Paint
            paint) {
        if (bitmap == null) {
            return;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return;
        }
        float widthZoom = (rect.right - rect.left) / bitmapWidth;
        float heightZoom = (rect.bottom - rect.top) / bitmapHeight;
        boolean widthIsSmaller = widthZoom < heightZoom;
        RectF targetRect = new RectF(rect);
        if (widthIsSmaller) { // bitmap width is the limiting side
            // distribute free space to top and bottom
            float free = (rect.bottom - rect.top) - (bitmapHeight * widthZoom);
            targetRect.top += free / 2;
            targetRect.bottom -= free / 2;
        } else { // bitmap height is the limiting side
            // distribute free space to left, right or center depending on placement
            float free = (rect.right - rect.left) - (bitmapWidth * heightZoom);
            switch (placement) {
                case 0: // left
                    targetRect.right -= free;
                    break;
                case 1: // center
                    targetRect.left += free / 2;
                    targetRect.right -= free / 2;
                    break;
                case 2: // right
                    targetRect.left += free;
                    break;
                default:
                    throw new AssertionError("invalid placement value");
            }
        }
        canvas.drawBitmap(bitmap, null, targetRect, paint);
        // The bitmap is recycled after drawing, so the getter's bitmap cannot be drawn again.
        bitmap.recycle();
    }

    private void readBitmap() throws IOException {
        logger.debug("start reading bitmap from {}", file);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true; // needed to create canvas
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) {
            logger.error("problem to read bitmap from {}", file);
            throw new IOException("could not read bitmap for " + file);
        }
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        // EXIF read failures are not fatal; the photo is then treated as unrotated.
        try {
            exif = new ExifInterface(file.getAbsolutePath());
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
        } catch (IOException e) {
            logger.warn("problem to get EXIF data from {}", file, e);
            orientation = ExifInterface.ORIENTATION_UNDEFINED;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("got bitmap {}x{}", bitmapWidth, bitmapHeight);
            logger.debug("bmOrientation={}", orientation);
        }
    }

    /**
     * setup canvas so it is always in true orientation with top left in (0/0) and bottom right in
     * (width/height).
     */
    private void setupCanvas() {
        canvas = new Canvas(bitmap);
        switch (orientation) {
            // Canvas calls pre-concatenate, so points are translated first and then rotated 270
            // degrees. Upright (0,0) lands at bitmap (0, bitmapHeight), and upright x runs up the
            // left edge of a photo stored rotated by 90 degrees.
            case ExifInterface.ORIENTATION_ROTATE_90:
                canvas.rotate(270);
                canvas.translate(-bitmapHeight, 0);
                canvasWidth = bitmapHeight;
                canvasHeight = bitmapWidth;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                // Translating by both sizes and rotating 180 degrees maps upright (0,0) to the
                // bitmap's bottom-right corner.
                canvas.rotate(180);
                canvas.translate(-bitmapWidth, -bitmapHeight);
                canvasWidth = bitmapWidth;
                canvasHeight = bitmapHeight;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                // Translating by minus bitmapWidth in y and rotating 90 degrees maps upright (0,0)
                // to bitmap (bitmapWidth, 0), so upright x runs down the right edge.
                canvas.rotate(90);
                canvas.translate(0, -bitmapWidth);
                canvasWidth = bitmapHeight;
                canvasHeight = bitmapWidth;
                break;
            // Normal, undefined and all other orientation values draw on the bitmap as stored.
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                canvasWidth = bitmapWidth;
                canvasHeight = bitmapHeight;
        }
    }

    private void drawOverlay() {
        int textColor = getTextColor();

        float barHeightDefault = 0.2f;
        float textPadding = canvasWidth * 0.02f;

        // Example for a 4000x3000 canvas: barHeight = 600, lineHeight ≈ 115.4, textHeight ≈ 92.3,
        // first baseline ≈ 2503.8, padding 80. The bar uses the shorter side, so portrait and
        // landscape bars have the same height.
        float barHeight = Math.min(canvasWidth, canvasHeight) * barHeightDefault;
        float lineHeight = barHeight / 5.2f;
        float textYOffset = canvasHeight - barHeight + 0.9f * lineHeight;
        float textHeight = lineHeight * 0.8f;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(getBackgroundColor());
        paint.setAntiAlias(true);
        canvas.drawRect(0, canvasHeight - barHeight, canvasWidth, canvasHeight, paint);

        paint.setColor(textColor);
        paint.setTextSize(textHeight);
        String[] lines = getLines();
        float maxTextWidth = maxTextWidth(lines, paint);
        // Lines are right-aligned as one block: every line starts at the same x, set by the widest
        // line plus padding from the right edge.
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], canvasWidth - maxTextWidth - textPadding,
                    textYOffset + i * lineHeight,
                    paint);
        }
        String title = getTitle();
        float textWidth = paint.measureText(title);
        // The title is shrunk only if it is wider than the canvas minus both paddings. Example: at
        // width 4000 a 4000 px title is scaled by 3840/4000*0.98 ≈ 0.94. This comes after the
        // lines, so they keep full size.
        if (textWidth > canvasWidth - 2.0f * textPadding) {
            paint.setTextSize(textHeight * (canvasWidth - 2.0f * textPadding) / textWidth * 0.98f);
        }
        // The title sits in the fifth line slot (offset plus 4 lineHeight) at the left padding,
        // below the first four message lines.
        canvas.drawText(title, textPadding, textYOffset + 4.0f * lineHeight, paint);

        RectF imageRect = new RectF();
        // In the top layout the center image goes near the top of the photo, 3% to 15% of the
        // height in the middle 60% of the width. Otherwise it sits in the middle 30% of the bar,
        // above the title line.
        if (isTopLayout()) {
            imageRect.left = canvasWidth * 0.2f;
            imageRect.right = canvasWidth * 0.8f;
            imageRect.top = canvasHeight * 0.03f;
            imageRect.bottom = canvasHeight * 0.15f;
        } else {
            imageRect.left = canvasWidth * 0.35f;
            imageRect.right = canvasWidth * 0.65f;
            imageRect.top = (canvasHeight - barHeight) + 0.1f * barHeight;
            imageRect.bottom = canvasHeight - lineHeight - 0.1f * barHeight;
        }
        // The center image is drawn first and then the left image; drawBitmapInRect recycles each
        // one.
        drawBitmapInRect(getCenterImage(), imageRect, 1, canvas, paint); // draw center image
        // The left image takes the bar from the padding to one third of the width, left aligned,
        // in the same vertical band as the bar's center image.
        imageRect.left = textPadding;
        imageRect.right = canvasWidth * 0.33f;
        imageRect.top = (canvasHeight - barHeight) + 0.1f * barHeight;
        imageRect.bottom = canvasHeight - lineHeight - 0.1f * barHeight;
        drawBitmapInRect(getLeftImage(), imageRect, 0, canvas, paint); // draw left image
    }

    /**
     * Writes the upright JPEG to the app's private upload folder, adds EXIF, then copies it to a
     * public PhotoGramm pictures folder. Returns the upload file, or null if the JPEG could not be
     * written.
     */
    private File saveProcessedImage() {
        File photogramDir = new File(Environment.getExternalStoragePublicDirectory(Environment
                .DIRECTORY_PICTURES) + "/PhotoGramm/");
        // mkdirs returns false when the folder already exists, so this logs only on creation.
        if (photogramDir.mkdirs()) {
            logger.info("created photogram directory {}", photogramDir);
        }
        File uploadDir = new File(app.getFilesDir() + "/upload/");
        if (uploadDir.mkdirs()) {
            logger.info("created upload directory {}", uploadDir);
        }
        // Must run before writing. The overlay is already in the current pixels, so the rotated
        // copy carries it too.
        rotateBitmap(); // make sure that bitmap has no orientation info
        // The same millisecond-based name is used in both folders.
        final String filename = "img_" + System.currentTimeMillis() + ".jpg";
        File retFile = new File(uploadDir, filename);

        logger.debug("starting to write processed bitmap to {}", retFile);

        boolean writeFailed = false;
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(retFile);
            // JPEG quality 80; a false return from compress counts as a write failure, like an
            // IOException.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout)) {
                throw new IOException("Bitmap.compress returned false");
            }
        } catch (IOException e) {
            logger.warn("could not write processed image to {}", retFile, e);
            writeFailed = true;
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                    logger.warn("could not close stream to {}", retFile, e);
                    writeFailed = true;
                }
            }
        }
        // A failed write or close may leave a partial file, which is deleted here so callers only
        // get null.
        if (writeFailed) {
            // remove not properly written target file
            final boolean success = retFile.delete();
            logger.info("deleted {} due to previous errors, success: {}", retFile, success);
            return null;
        }

        // EXIF copy failures are only logged; the already written JPEG is still returned.
        try {
            ExifInterface newExif = new ExifInterface(retFile.getAbsolutePath());
            for (String tag : EXIF_TAGS) {
                String value = exif != null ? exif.getAttribute(tag) : null;
                if (value != null) {
                    newExif.setAttribute(tag, value);
                }
            }
            // the copied size is the source's, which 90 and 270 degree rotations swapped
            newExif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(bitmapWidth));
            newExif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(bitmapHeight));
            newExif.saveAttributes();
        } catch (IOException e) {
            logger.debug("problem to copy EXIF data from {} to {}", file, retFile, e);
        }

        // Errors during this copy only print a stack trace; the upload file is returned either
        // way.
        File copyFile = new File(photogramDir, filename);
        try (FileOutputStream out = new FileOutputStream(copyFile);
             FileInputStream in = new FileInputStream(retFile)) {
            byte[] buf = new byte[8096];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return retFile;
    }

    /**
     * Replaces bitmap with a copy rotated by the EXIF angle. For 90 and 270 degrees width and
     * height swap, so 4000x3000 becomes 3000x4000. Resetting orientation afterwards makes a second
     * call do nothing.
     */
    private void rotateBitmap() {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                logger.debug("rotating bitmap 90 degrees");
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                logger.debug("rotating bitmap 180 degrees");
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                logger.debug("rotating bitmap 270 degrees");
                matrix.postRotate(270);
                break;
            case ExifInterface.ORIENTATION_NORMAL:
            default:
                logger.debug("not rotating bitmap");
                return;
        }
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, false);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        orientation = ExifInterface.ORIENTATION_UNDEFINED;
        logger.debug("rotation finished");
    }

    /**
     * processes the given image by adding an info bar on the bottom of the image.
     *
     * @return returns the new file containing the processed image.
     */
    public File process(ProgressListener listener) throws IOException {
        // Progress is reported at 0, 40, 60 and 100 percent; a null listener is allowed.
        if (listener != null) {
            listener.onProgress(0);
        }
        // A missing file returns null without reading; a file that cannot be decoded raises
        // IOException from readBitmap.
        if (!file.exists()) {
            logger.debug("nothing to process");
            return null;
        }
        readBitmap();
        if (listener != null) {
            listener.onProgress(40);
        }
        if (bitmap == null) {
            return null;
        }
        // setupCanvas needs the orientation and sizes from readBitmap, and drawOverlay needs the
        // canvas, so this order is required.
        setupCanvas();
        drawOverlay();
        if (listener != null) {
            listener.onProgress(60);
        }
        File retFile = saveProcessedImage();
        if (listener != null) {
            listener.onProgress(100);
        }
        return retFile;
    }

    /**
     * The default is opaque white text.
     */
    public int getTextColor() { //TODO use default text color from theme?
        return Color.argb(255, 255, 255, 255);
    }

    protected String getTitle() {
        return "";
    }

    /**
     * The default bar is black at alpha 128, half transparent.
     */
    protected int getBackgroundColor() {
        return Color.argb(128, 0, 0, 0);
    }

    /**
     * The default text is today's date as year/month/day in the device's time zone, plus a fixed
     * phrase.
     */
    protected String[] getLines() {
        return new String[]{new SimpleDateFormat("yyyy/MM/dd").format(new Date()),
                "I was there!"};
    }

    /**
     * Default null images are skipped by drawBitmapInRect, so the bar shows only text.
     */
    protected Bitmap getCenterImage() {
        return null;
    }

    protected Bitmap getLeftImage() {
        return null;
    }

    protected boolean isTopLayout() {
        return false;
    }

    /**
     * Receives percentages from 0 to 100 while process runs.
     */
    public interface ProgressListener {
        void onProgress(int percent);
    }
}
