/*
 * Drives the photo pipeline end to end against the stub server. The camera screen and the share
 * screen each hand files to PhotoProcessorService. Processing turns each photo upright, draws the
 * ad bar and starts UploadService, and upload sends the file to the server. The helpers build test
 * JPEGs, read the services' persisted queues and fake connectivity. They also run each
 * IntentService's onHandleIntent on the test thread, so assertions follow it directly. Most tests
 * first check in with code SUMMER, so processing and upload have an event to work with.
 */
package at.garmevan.fanplayphotogram;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.activity.ExternalPhotoActivity;
import at.garmevan.fanplayphotogram.activity.GalleryActivity;
import at.garmevan.fanplayphotogram.activity.TakePhotoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 13-16: take a photo, import shared photos, process them with the ad overlay, upload them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPipelineTest extends AppTestBase {

    /**
     * The tests compare the screen's permission request against this order.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** As on a device: public folders lie in the external storage. */
    @Before
    public void deviceStorage() {
        // Every test that looks for the camera file or the PhotoGramm copy under Pictures relies
        // on this placement.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    }

    /** A blue JPEG, red in the stored top-left quadrant, with EXIF orientation and make. */
    private static File jpeg(File file, int orientation) throws Exception {
        // 800x600 stored pixels; clipRect limits drawColor, so red fills x 0-399, y 0-299 and blue
        // the rest, and each rotation moves red to a different quadrant.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(0, 0, 400, 300);
        canvas.drawColor(Color.RED);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF tags are added after compress, because Bitmap.compress writes none;
        // saveAttributes rewrites the file in place.
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
        exif.saveAttributes();
        return file;
    }

    /**
     * Compares red, green and blue separately, each within a tolerance below 20, which absorbs
     * JPEG loss; alpha is not compared.
     */
    private static void assertColor(int expected, Bitmap bitmap, int x, int y) {
        int actual = bitmap.getPixel(x, y);
        assertTrue(String.format("pixel %d,%d is %08x, not %08x", x, y, actual, expected),
                Math.abs(Color.red(actual) - Color.red(expected)) < 20
                        && Math.abs(Color.green(actual) - Color.green(expected)) < 20
                        && Math.abs(Color.blue(actual) - Color.blue(expected)) < 20);
    }

    /**
     * Reads the pipe-separated entries a service keeps under "queue" in the named preferences
     * file; an absent set reads as empty.
     */
    private static Set<String> queue(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE).getStringSet("queue", Collections.emptySet());
    }

    /**
     * A negative type leaves no active network, which the services treat as offline; any other
     * type is reported as connected.
     */
    private static void network(int type) {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Calls onHandleIntent directly after create, so the work has finished when this returns; a
     * null photo sends an intent without data.
     */
    private static void process(File photo) {
        Intent intent = new Intent(app(), PhotoProcessorService.class).setData(photo == null ? null : Uri.fromFile(photo));
        Robolectric.buildIntentService(PhotoProcessorService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Every upload carries campaign 101, which fills the middle field of upload queue entries,
     * e.g. event 99 gives "99|101|path".
     */
    private static void upload(File photo, long event) {
        Intent intent = new Intent(app(), UploadService.class).setData(photo == null ? null : Uri.fromFile(photo))
                .putExtra("event", event).putExtra("campaign", 101L);
        Robolectric.buildIntentService(UploadService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * Locks the server state as swapSessions does, because server threads change the photo map.
     */
    private int photoCount() {
        synchronized (server.state()) {
            return server.state().photos.size();
        }
    }

    // --- job 13: take photo

    @Test
    public void takePhotoHandsTheCameraFileToProcessing() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        shadowOf(app()).grantPermissions(PERMS);
        TakePhotoActivity activity = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();

        // With permissions granted, the screen starts the camera app for a result as soon as it is
        // set up.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(activity.getString(R.string.prov_auth), output.getAuthority());
        // Plays the camera app by writing a JPEG in Pictures under the name the output URI ends
        // in; the started service must then point at this file by a file URI.
        File photo = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                output.getLastPathSegment()), ExifInterface.ORIENTATION_NORMAL);
        // Only a RESULT_OK answer makes the screen start processing, toast and finish.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(PhotoProcessorService.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo), started.getData());
        assertEquals("Processing photo", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void takePhotoAsksForPermissionsAndReturnsToGalleryOnCancel() {
        TakePhotoActivity denied = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // With nothing granted, one request covers both permissions in PERMS order, and
        // Robolectric records it as a started ACTION_REQUEST_PERMISSIONS activity.
        assertArrayEquals(PERMS, shadowOf(denied).getLastRequestedPermission().requestedPermissions);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(denied).getNextStartedActivity().getAction());
        // One denied permission out of two is enough to end the screen.
        denied.onRequestPermissionsResult(1, PERMS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(denied.isFinishing());

        shadowOf(app()).grantPermissions(PERMS);
        TakePhotoActivity cancelled = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        // Cancels the capture intent the screen started; the screen then opens the gallery with
        // FLAG_ACTIVITY_CLEAR_TOP as its only flag and starts no processing.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        Intent gallery = shadowOf(cancelled).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, gallery.getFlags());
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(cancelled.isFinishing());

        // Up on the screen behind the camera app goes to the gallery as well
        TakePhotoActivity up = Robolectric.buildActivity(TakePhotoActivity.class).setup().get();
        assertEquals(GalleryActivity.class.getName(), tapUp(up).getComponent().getClassName());
    }

    // --- job 14: import

    @Test
    public void importCopiesEachSharedImageAndOpensTheGallery() throws Exception {
        shadowOf(app()).grantPermissions(PERMS);
        File dir = app().getCacheDir();
        // Two shared files, one tagged ROTATE_90; both must arrive byte for byte, so import copies
        // without rotating.
        ArrayList<Uri> shared = new ArrayList<>(Arrays.asList(
                Uri.fromFile(jpeg(new File(dir, "a.jpg"), ExifInterface.ORIENTATION_NORMAL)),
                Uri.fromFile(jpeg(new File(dir, "b.jpg"), ExifInterface.ORIENTATION_ROTATE_90))));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared);
        ExternalPhotoActivity activity = Robolectric.buildActivity(ExternalPhotoActivity.class, send).setup().get();
        // The screen finishes only after handling the shared images, so await idles the main
        // looper until then.
        await(activity::isFinishing);

        // One processing service per image, started in the order of the shared list, each pointing
        // at a copy in the external files cache folder.
        for (Uri uri : shared) {
            Intent started = shadowOf(app()).getNextStartedService();
            assertEquals(PhotoProcessorService.class.getName(), started.getComponent().getClassName());
            File copy = new File(started.getData().getPath());
            assertEquals(app().getExternalFilesDir("cache"), copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(uri.getPath()).toPath()), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(GalleryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void importToastsAFailedCopyAndOtherIntentsOpenTheGallery() {
        shadowOf(app()).grantPermissions(PERMS);
        // The file does not exist, so the copy fails.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(app().getCacheDir(), "missing.png")));
        ExternalPhotoActivity failed = Robolectric.buildActivity(ExternalPhotoActivity.class, send).setup().get();
        await(failed::isFinishing);
        assertEquals("The image could not be imported", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());
        assertEquals(GalleryActivity.class.getName(), shadowOf(failed).getNextStartedActivity().getComponent().getClassName());

        // A text share holds no image: the screen finishes at once without await, and still opens
        // the gallery.
        ExternalPhotoActivity other = Robolectric.buildActivity(ExternalPhotoActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain")).setup().get();
        assertTrue(other.isFinishing());
        assertEquals(GalleryActivity.class.getName(), shadowOf(other).getNextStartedActivity().getComponent().getClassName());
    }

    // --- job 15: processing

    @Test
    public void processingDrawsTheAdBarOnTheUprightPhotoAndStartsTheUpload() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        File raw = jpeg(new File(app().getCacheDir(), "raw.jpg"), ExifInterface.ORIENTATION_ROTATE_90);
        // Afterwards the raw file is gone and the processing queue is empty, so a finished photo
        // leaves nothing behind.
        process(raw);

        assertFalse(raw.exists());
        assertTrue(queue("processing").isEmpty());
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(UploadService.class.getName(), started.getComponent().getClassName());
        assertEquals(1L, started.getLongExtra("event", 0));
        assertEquals(101L, started.getLongExtra("campaign", 0));
        File done = new File(started.getData().getPath());
        assertEquals(new File(app().getFilesDir(), "upload"), done.getParentFile());
        // The finished file in the private upload folder has a byte-identical copy in
        // Pictures/PhotoGramm under the same name.
        assertArrayEquals(Files.readAllBytes(done.toPath()), Files.readAllBytes(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "PhotoGramm/" + done.getName()).toPath()));
        // The camera make survives processing, so EXIF tags besides orientation are carried over.
        assertEquals("TestCam", new ExifInterface(done.getAbsolutePath()).getAttribute(ExifInterface.TAG_MAKE));

        // upright 600x800, stored top-left now top-right; bar 120 high at the bottom
        Bitmap out = BitmapFactory.decodeFile(done.getAbsolutePath());
        // ROTATE_90 on 800x600 gives 600x800; the red block at stored x 0-399, y 0-299 lands at x
        // 300-599, y 0-399, so (450,200) is red and (150,600) blue.
        assertEquals(600, out.getWidth());
        assertEquals(800, out.getHeight());
        assertColor(Color.RED, out, 450, 200);
        assertColor(Color.BLUE, out, 150, 600);
        // banner colour (160,230,120,30) over blue, ad image (event colour darker) left, org image (white) centre
        assertColor(Color.rgb(144, 75, 114), out, 204, 690);
        assertColor(Color.rgb(161, 84, 21), out, 30, 728);
        assertColor(Color.WHITE, out, 300, 728);
        // Counts pixels with red and blue above 230 in x 400-589, y 684-727; the bar over blue has
        // red 144, so only text pixels pass.
        int white = 0; // message lines in the text colour, right-aligned
        for (int x = 400; x < 590; x++) {
            for (int y = 684; y < 728; y++) {
                white += Color.red(out.getPixel(x, y)) > 230 && Color.blue(out.getPixel(x, y)) > 230 ? 1 : 0;
            }
        }
        assertTrue("no message text: " + white, white > 300);
    }

    @Test
    public void processingHonoursEachExifOrientation() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        // orientation, upright size, where the red quadrant lands, bar colour over what lies beneath
        int[][] cases = {{ExifInterface.ORIENTATION_NORMAL, 800, 600, 200, 150, Color.rgb(144, 75, 114)},
                {ExifInterface.ORIENTATION_ROTATE_180, 800, 600, 600, 450, Color.rgb(144, 75, 114)},
                {ExifInterface.ORIENTATION_ROTATE_270, 600, 800, 150, 600, Color.rgb(239, 75, 19)}};
        // For ROTATE_270 the sample point (204,690) lies in red at x 0-299, y 400-799, giving
        // 230×0.63+255×0.37≈239 red, 75 green, 19 blue. In the other two rows it lies over blue,
        // e.g. (272,490) in an 800x600 photo whose bar starts at 480.
        for (int[] c : cases) {
            // Each orientation gets its own file; the decoded output is found through the upload
            // service the run started.
            process(jpeg(new File(app().getCacheDir(), "raw" + c[0] + ".jpg"), c[0]));
            Bitmap out = BitmapFactory.decodeFile(shadowOf(app()).getNextStartedService().getData().getPath());
            assertEquals(c[1], out.getWidth());
            assertEquals(c[2], out.getHeight());
            assertColor(Color.RED, out, c[3], c[4]);
            // Integer math: 800×34/100 = 272 and 600-110 = 490; 600×34/100 = 204 and 800-110 =
            // 690.
            assertColor(c[5], out, c[1] * 34 / 100, c[2] - 110);
        }
    }

    @Test
    public void processingKeepsPhotosOnTransientFailuresAndDropsBrokenOnes() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        File raw = jpeg(new File(app().getCacheDir(), "raw.jpg"), ExifInterface.ORIENTATION_NORMAL);
        // Offline, processing keeps the photo: the queue holds "1|0|path" and the raw file stays.
        network(-1);
        process(raw);
        assertEquals(Collections.singleton("1|0|" + raw.getPath()), queue("processing"));
        assertTrue(raw.exists());

        network(ConnectivityManager.TYPE_WIFI);
        File broken = new File(app().getCacheDir(), "broken.jpg");
        Files.write(broken.toPath(), new byte[]{1, 2, 3});
        process(broken); // online: the queued photo goes on, the broken one is dropped
        assertTrue(queue("processing").isEmpty());
        assertFalse(broken.exists());
        assertFalse(raw.exists());
        assertEquals(UploadService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
        // Exactly one upload starts, the queued photo's; the broken file starts none.
        assertNull(shadowOf(app()).getNextStartedService());

        // With the network up but the server down, processing again keeps the photo queued and
        // starts no upload.
        server.stop();
        // jpeg rewrites the same path, since the earlier run deleted raw.
        process(raw = jpeg(raw, ExifInterface.ORIENTATION_NORMAL));
        assertEquals(Collections.singleton("1|0|" + raw.getPath()), queue("processing"));
        assertTrue(raw.exists());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    // --- job 16: upload

    @Test
    public void uploadSendsTheQueuedPhotoToTheServer() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        // An array, so the anonymous receiver can count into it.
        int[] broadcasts = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts[0]++;
            }
        }, new IntentFilter("at.garmevan.uploaded"));
        // The photo already sits in the private upload folder, where processing leaves its output.
        File photo = jpeg(new File(app().getFilesDir(), "upload/img_1.jpg"), ExifInterface.ORIENTATION_NORMAL);
        byte[] bytes = Files.readAllBytes(photo.toPath());
        int before = photoCount();
        upload(photo, 1);

        synchronized (server.state()) {
            assertEquals(before + 1, server.state().photos.size());
            // The cast throws unless the stub keeps photos in a TreeMap; its last entry has the
            // highest id and is taken as the new upload.
            State.Photo held = ((java.util.TreeMap<Long, State.Photo>) server.state().photos).lastEntry().getValue();
            assertEquals(1L, held.owner);
            assertEquals(1L, held.event);
            assertEquals(101L, held.campaign);
            assertArrayEquals(bytes, held.image);
        }
        // A sent photo's file is deleted and no queue entry remains.
        assertFalse(photo.exists());
        assertTrue(queue("upload").isEmpty());
        // LocalBroadcastManager delivers through the main looper, so await idles it until the
        // count reaches one.
        await(() -> broadcasts[0] == 1);
    }

    @Test
    public void uploadWaitsForNetworkAndWifiUnlessMobileUploadIsOn() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        File photo = jpeg(new File(app().getFilesDir(), "upload/img_1.jpg"), ExifInterface.ORIENTATION_NORMAL);
        int before = photoCount();
        network(-1);
        // Offline the photo is queued as "1|101|path" and nothing is sent.
        upload(photo, 1);
        assertEquals(Collections.singleton("1|101|" + photo.getPath()), queue("upload"));

        // With mobile upload off, a mobile connection alone does not let the queue drain.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_mobileUpload", false).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        // A null photo adds nothing and only works through the queue.
        upload(null, 0);
        assertEquals(1, queue("upload").size());
        assertEquals(before, photoCount());

        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the queued photo is sent and the queue empties.
        upload(null, 0);
        assertTrue(queue("upload").isEmpty());
        assertEquals(before + 1, photoCount());

        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("pref_mobileUpload", true).commit();
        network(ConnectivityManager.TYPE_MOBILE);
        // With the setting on, mobile suffices; the file is rewritten because the earlier upload
        // deleted it.
        upload(jpeg(photo, ExifInterface.ORIENTATION_NORMAL), 1);
        assertEquals(before + 2, photoCount());
    }

    @Test
    public void uploadKeepsPhotosOnServerErrorsAndDropsMissingFiles() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        File photo = jpeg(new File(app().getFilesDir(), "upload/img_1.jpg"), ExifInterface.ORIENTATION_NORMAL);
        int before = photoCount();
        upload(photo, 99); // no such event: 404
        // A 404 keeps the entry queued and the file in place.
        assertEquals(Collections.singleton("99|101|" + photo.getPath()), queue("upload"));
        assertTrue(photo.exists());

        // A file that does not exist is dropped rather than queued; the earlier 99 entry stays as
        // it was and no photo reaches the server.
        upload(new File(app().getFilesDir(), "upload/gone.jpg"), 1);
        assertEquals(Collections.singleton("99|101|" + photo.getPath()), queue("upload"));
        assertEquals(before, photoCount());
    }
}
