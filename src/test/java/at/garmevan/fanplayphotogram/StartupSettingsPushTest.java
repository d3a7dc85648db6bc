/*
 * Robolectric tests that drive the start-up screen, settings, legal pages and push messaging
 * against the stub server held in `server`, whose state the tests read while synchronized on
 * server.state(). Screens are built through start(), and next() waits for the screen an activity
 * launches and names its class. Registration, login and check-in come from the base class helpers.
 * The "reginfo" preferences file is where the app's stored registration and licence answer are
 * checked. The messaging services are built directly with intents carrying the messaging actions,
 * and their effects are checked on the notification manager or on the server's device record.
 */
package at.garmevan.fanplayphotogram;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.activity.AboutActivity;
import at.garmevan.fanplayphotogram.activity.EventListActivity;
import at.garmevan.fanplayphotogram.activity.GalleryActivity;
import at.garmevan.fanplayphotogram.activity.LicenseActivity;
import at.garmevan.fanplayphotogram.activity.LoginActivity;
import at.garmevan.fanplayphotogram.activity.SettingsActivity;
import at.garmevan.fanplayphotogram.activity.SettingsFragment;
import at.garmevan.fanplayphotogram.activity.ShowConsentActivity;
import at.garmevan.fanplayphotogram.activity.StartupActivity;
import at.garmevan.fanplayphotogram.activity.TakePhotoActivity;
import at.garmevan.fanplayphotogram.model.EventItem;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupSettingsPushTest extends AppTestBase {

    /**
     * setup() runs the whole start lifecycle (create, start, resume, visible), so the layout
     * exists before a test looks up views or clicks them.
     */
    private static Activity start(Class<? extends Activity> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Waits for the next screen the activity starts and gives its class name. */
    private static String next(Activity activity) {
        // The lambda passed to await can only capture effectively final locals, so the intent it
        // finds is kept in a one-element array. Each getNextStartedActivity call takes that intent
        // out of the shadow's list, so polling again would lose it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    private static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Asserting exactly one device makes a duplicate registration fail here instead of returning
     * an arbitrary entry.
     */
    private State.Device onlyDevice() {
        synchronized (server.state()) {
            assertEquals(1, server.state().devices.size());
            return server.state().devices.values().iterator().next();
        }
    }

    /**
     * Unlike onlyDevice this does not check the device count, so it can be polled from await while
     * a token update is still on its way. The token test clears the devices before registering
     * again, so the first entry is the current one.
     */
    private String regid() {
        synchronized (server.state()) {
            return server.state().devices.values().iterator().next().regid;
        }
    }

    // Job 1: first run shows the licence, registers with the messaging token, accept goes to login.
    @Test
    public void firstStartShowsLicenceRegistersAndAcceptGoesToLogin() {
        // A fresh install has no registration, so start-up shows the licence from the packed
        // assets.
        Activity activity = start(StartupActivity.class);
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());

        // Registration runs in the background; the server's state is read only after the app
        // reports it is registered.
        await(() -> app().isRegistered());
        State.Device device = onlyDevice();
        assertEquals(FirebaseInstanceId.getInstance().getToken(), device.regid);
        assertEquals("And", device.devtype);
        // The locally stored appId must match the server's instid, and the stored authToken must
        // name a server session owned by this same device.
        assertEquals(device.instid, prefs("reginfo").getString("appId", null));
        synchronized (server.state()) {
            assertEquals(device.id, server.state().sessions.get(prefs("reginfo").getString("authToken", null)).device);
        }

        // Accepting stores the answer, opens login and finishes start-up.
        activity.findViewById(R.id.accept_button).performClick();
        assertEquals(LoginActivity.class.getName(), next(activity));
        assertTrue(prefs("reginfo").getBoolean("termsAccepted", false));
        assertTrue(activity.isFinishing());
    }

    // Decline stores the refusal and closes; accept before the registration answers waits with
    // progress shown, then goes on.
    @Test
    public void declineClosesAndAcceptWhileRegisteringWaits() {
        // While this block holds the lock on server.state(), the server's registration answer
        // cannot arrive. The accept click therefore lands while registration is still pending.
        Activity activity;
        synchronized (server.state()) {
            Activity declined = start(StartupActivity.class);
            declined.findViewById(R.id.decline_button).performClick();
            assertTrue(declined.isFinishing());
            // The default is true, so this passes only if false was actually written.
            assertFalse(prefs("reginfo").getBoolean("termsAccepted", true));

            activity = start(StartupActivity.class);
            activity.findViewById(R.id.accept_button).performClick();
            // While it waits, the accept form is hidden, the progress view is shown, and no screen
            // has been started yet.
            assertEquals(View.GONE, activity.findViewById(R.id.accept_form).getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.registration_progress).getVisibility());
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertNull(shadowOf(declined).getNextStartedActivity());
        }
        // Leaving the lock lets the registration finish, and the waiting screen then goes on to
        // login without another click.
        assertEquals(LoginActivity.class.getName(), next(activity));
    }

    @Test
    public void failedRegistrationEndsWithMessage() {
        // With the server stopped, registration fails: the screen finishes with a toast, starts
        // nothing, and the app stays unregistered.
        server.stop();
        Activity activity = start(StartupActivity.class);
        activity.findViewById(R.id.accept_button).performClick();
        await(activity::isFinishing);
        assertEquals("could not initialize - try again later", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(app().isRegistered());
    }

    // Later starts skip the licence: login, event list, gallery (a parked invite code: EventFlowTest.inviteLink).
    @Test
    public void laterStartsRouteByState() throws Exception {
        // Once registered, start-up has no licence web view. Where it sends the user depends on
        // the stored state: login, then the event list after login, then the gallery after a
        // check-in.
        register();
        Activity activity = start(StartupActivity.class);
        assertNull(activity.findViewById(R.id.webview));
        assertEquals(LoginActivity.class.getName(), next(activity));

        login("anna@example.com", "anna1234");
        assertEquals(EventListActivity.class.getName(), next(start(StartupActivity.class)));
        checkIn("anna@example.com", "anna1234", "SUMMER");
        assertEquals(GalleryActivity.class.getName(), next(start(StartupActivity.class)));
    }

    // Job 23: the settings screen shows both preferences and the version; the chosen values reach
    // StartupActivity (camera over gallery) and UploadService (no upload on mobile data).
    @Test
    public void settingsShowPreferencesAndChosenValuesApply() throws Exception {
        // The returned event's id goes into the upload intent at the end.
        EventItem event = checkIn("anna@example.com", "anna1234", "SUMMER");
        SettingsActivity settings = (SettingsActivity) start(SettingsActivity.class);
        assertEquals("Version 3.0.3", ((TextView) settings.findViewById(R.id.version)).getText().toString());
        SettingsFragment fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        RecyclerView list = fragment.getListView();
        // The preference list holds exactly two rows, both attached, so row() can find each of
        // them among the list's children.
        assertEquals(2, list.getAdapter().getItemCount());
        // The start-screen row is looked up before the click. Clicking the mobile-data row toggles
        // that preference; the upload check at the end expects it to end up off.
        View startRow = row(list, "Start screen");
        row(list, "Upload on mobile data").performClick();

        // The list preference opens its dialog as a fragment. Idling the main looper runs that
        // fragment transaction so findFragmentByTag can see it.
        startRow.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        // Position 1 is the second choice, which the assertions below show to be the camera start
        // screen. The idle after it lets the choice be saved before start-up reads it.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // Up opens start-up, which sends the signed-in user on
        Activity startup = Robolectric.buildActivity(StartupActivity.class, tapUp(settings)).setup().get();
        // the latest started comes first: the camera over the gallery
        assertEquals(TakePhotoActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
        assertEquals(GalleryActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());

        // A three-byte file in the cache directory is the photo handed to the upload service.
        File photo = new File(app().getCacheDir(), "upload.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        Intent upload = new Intent(app(), UploadService.class).setData(Uri.fromFile(photo))
                .putExtra("event", event.getId()).putExtra("campaign", 1L);
        // handleIntent runs the service's work on the test thread, so its result can be checked
        // right after.
        Robolectric.buildIntentService(UploadService.class, upload).create().handleIntent();
        // The file is left in place and no photo for owner 1 and campaign 1 reaches the server:
        // with mobile-data upload off, nothing was sent.
        assertTrue(photo.exists());
        synchronized (server.state()) {
            assertTrue(server.state().photos.values().stream().noneMatch(p -> p.owner == 1 && p.campaign == 1));
        }
    }

    /**
     * Only attached child views are searched. The assertion, with the title as its message,
     * demands exactly one match, so a missing or repeated title fails here.
     */
    private static View row(RecyclerView list, String title) {
        List<View> found = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            TextView text = child.findViewById(android.R.id.title);
            if (text != null && title.equals(text.getText().toString())) {
                found.add(child);
            }
        }
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    // Job 24: each page loads its own document, and the document is in the packed assets.
    @Test
    public void legalPagesLoadTheirOwnAssetDocuments() throws Exception {
        register();
        Class<?>[] pages = {LicenseActivity.class, AboutActivity.class, ShowConsentActivity.class};
        // Document names line up by index with the pages above.
        String[] docs = {"license.html", "about.html", "consent.html"};
        for (int i = 0; i < pages.length; i++) {
            Activity page = start(pages[i].asSubclass(Activity.class));
            WebView web = page.findViewById(R.id.webview);
            assertEquals("file:///android_asset/" + docs[i], shadowOf(web).getLastLoadedUrl());
            // read() gives -1 on an empty stream, so this proves the asset exists and has at least
            // one byte.
            assertTrue(app().getAssets().open(docs[i]).read() >= 0);
            // signed out, Up opens start-up, which sends the user to login
            Activity startup = Robolectric.buildActivity(StartupActivity.class, tapUp(page)).setup().get();
            assertEquals(LoginActivity.class.getName(), next(startup));
        }
    }

    /**
     * Takes alternating keys and values, so the count must be even. An odd count throws at
     * extras[i + 1].
     */
    private static Intent push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    // Job 25: a notification message is shown on the app's channel, created at app start.
    @Test
    public void notificationMessageIsShownOnAppChannel() {
        // The channel exists before any message arrives, so the app created it at start.
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("photogramm_messages"));
        // startCommand hands the intent to the service. The gcm.notification.* extras make it a
        // notification message with a title and a body.
        Robolectric.buildService(MyFirebaseMsgService.class,
                push("gcm.notification.title", "New photo", "gcm.notification.body", "You won!"))
                .create().startCommand(0, 1);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("photogramm_messages", shown.get(0).getChannelId());
        assertEquals("New photo", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("You won!", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // A message with a data payload is only logged, even when it also carries a notification.
    @Test
    public void dataMessageIsOnlyLogged() {
        // The "event" extra is a data key. Even with a notification title present, no notification
        // is posted.
        Robolectric.buildService(MyFirebaseMsgService.class, push("event", "1", "gcm.notification.title", "New photo"))
                .create().startCommand(0, 1);
        assertEquals(0, shadowOf(app().getSystemService(NotificationManager.class)).size());
    }

    // A refreshed token goes to updatemsgtoken when registered, else it is kept and sent right
    // after the registration.
    @Test
    public void refreshedTokenIsSentOrKeptUntilRegistered() throws Exception {
        // The token is placed in the "com.google.firebase.iid" preferences before the refresh
        // service runs. Because the app is not yet registered, it has to be kept and sent with the
        // registration.
        prefs("com.google.firebase.iid").edit().putString("token", "device-kept").commit();
        Robolectric.buildService(MyFirebaseInstIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        register();
        await(() -> "device-kept".equals(regid()));

        // Now registered, a new token goes straight to the server as the device's regid.
        prefs("com.google.firebase.iid").edit().putString("token", "device-new").commit();
        Robolectric.buildService(MyFirebaseInstIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        await(() -> "device-new".equals(regid()));

        // a token the server refused stays pending for the next registration
        Map<String, State.Session> sessions = swapSessions(null);
        // With the server's sessions taken out, the update is refused; settle() lets that failed
        // call finish before the sessions are put back.
        prefs("com.google.firebase.iid").edit().putString("token", "device-later").commit();
        Robolectric.buildService(MyFirebaseInstIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        settle();
        // Clearing the devices makes the next registration create a fresh device record, which
        // regid() then reads.
        swapSessions(sessions);
        synchronized (server.state()) {
            server.state().devices.clear();
        }
        register();
        await(() -> "device-later".equals(regid()));
    }
}
