/*
 * Robolectric tests for the event list, check-in, event details, drawer, bottom navigation and
 * logout, run against the stub server whose State they seed and inspect while synchronized on it.
 * Each screen is built with Robolectric.buildActivity, and next() asserts which screen it started
 * by taking the newest started intent from its shadow. Background loads are waited for with the
 * base class's await or settle. Broadcasts and dialog clicks are flushed by idling the main
 * looper. Server data is added with addEvent, and the test user's server record is read through
 * anna().
 */
package at.garmevan.fanplayphotogram.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.AppTestBase;
import at.garmevan.fanplayphotogram.model.EventItem;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8, 9, 10, 21 and 22: event list, check-in, event details, navigation and logout. */
public class EventFlowTest extends AppTestBase {

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * This does not wait: something must already have been started, or getComponent fails on a
     * null intent. It returns the intent so callers can read its extras or build the started
     * screen from it.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Scrolling makes the RecyclerView bind that position, and the wait covers the layout pass.
     * Scrolling near the end is also what makes the event list fetch its next page.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Callers read the returned record's lists inside a synchronized block on the server state.
     */
    private State.User anna() {
        return server.state().userByEmail("anna@example.com");
    }

    /**
     * The code is derived from the id, so 101 gives "E101". The event is appended under the
     * state's lock so the server never sees a half-changed list.
     */
    private void addEvent(long id, String name) {
        State.Event event = new State.Event();
        event.id = id;
        event.code = "E" + id;
        event.name = name;
        synchronized (server.state()) {
            server.state().events.add(event);
        }
    }

    private static Menu drawer(Activity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * The event_code extra is what the check-in screen sends once its setup has run.
     */
    private static EventCheckinActivity checkinScreen(String code) {
        return Robolectric.buildActivity(EventCheckinActivity.class,
                new Intent(app(), EventCheckinActivity.class).putExtra("event_code", code)).setup().get();
    }

    /** Job 8: the server's events in the grid, the next page near the end, a tap checks in anew. */
    @Test
    public void eventListPagesAndOpensCheckin() throws Exception {
        // Ids 101 to 140 add 40 events after the server's own, and the first page shows 40 items
        // headed by "Event 140", the highest id. Binding row 39 brings the next page, making 44,
        // which matches the 4 events the server starts with, as the retry test shows.
        checkIn("anna@example.com", "anna1234", "JAZZ");
        for (long id = 101; id <= 140; id++) {
            addEvent(id, "Event " + id);
        }
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        await(() -> list.getAdapter().getItemCount() == 40);
        assertEquals("Event 140", text(list.getChildAt(0), R.id.name));

        row(list, 39);
        await(() -> list.getAdapter().getItemCount() == 44);
        View last = row(list, 43);
        assertEquals("Summer Festival", text(last, R.id.name));
        assertEquals("Open air on the main stage", text(last, R.id.subtitle));
        ImageView image = last.findViewById(R.id.image);
        await(() -> image.getDrawable() != null);

        // Tapping an event drops the current check-in, here JAZZ, and opens check-in with the
        // tapped event's code.
        last.performClick();
        assertNull(app().getCurrentEvent());
        assertEquals("SUMMER", next(activity, EventCheckinActivity.class).getStringExtra("event_code"));
    }

    /** A failed load shows the retry row, whose button loads again; pull to refresh reloads. */
    @Test
    public void eventListRetryRowAndPullToRefresh() throws Exception {
        login("anna@example.com", "anna1234");
        // With the sessions taken out, the load fails and the list holds one row, the error row
        // with a visible retry button.
        Map<String, State.Session> sessions = swapSessions(null);
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        await(() -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.retry_button) != null
                && list.getChildAt(0).findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        assertEquals("problem to load events", text(list.getChildAt(0), R.id.error_msg));

        // Once the sessions are back, the retry loads the server's 4 events.
        swapSessions(sessions);
        list.getChildAt(0).findViewById(R.id.retry_button).performClick();
        await(() -> list.getAdapter().getItemCount() == 4);

        // Pulling to refresh reloads the whole list. The wait also requires the spinner to have
        // stopped, so the count of 5 comes from the finished reload.
        addEvent(9, "New Event");
        SwipeRefreshLayout refresh = activity.findViewById(R.id.swipe_refresh);
        pullToRefresh(refresh);
        await(() -> list.getAdapter().getItemCount() == 5 && !refresh.isRefreshing());
        assertEquals("New Event", text(row(list, 0), R.id.name));
    }

    /** Job 9: the code typed in the FAB's dialog, and a scanned invite, open check-in. */
    @Test
    public void checkinCodeFromDialogAndScanner() throws Exception {
        login("anna@example.com", "anna1234");
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        activity.findViewById(R.id.enroll_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.code)).setText("SUMMER");
        // The positive button's work is posted, so the main looper is idled before the started
        // screen is checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUMMER", next(activity, EventCheckinActivity.class).getStringExtra("event_code"));

        // The scanned URL carries "?code=CITYRUN", and its code value is what reaches check-in.
        Intent scan = scan(activity);
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://fanplay.example/join?code=CITYRUN"));
        assertEquals("CITYRUN", next(activity, EventCheckinActivity.class).getStringExtra("event_code"));
    }

    /** Installs a scanner app, starts a scan from the dialog and returns the scanner's intent. */
    private static Intent scan(EventListActivity activity) {
        // Adding a capture activity with a SCAN filter to the shadow package manager gives the
        // scan intent an installed activity to resolve to.
        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(scanner);
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(scanner, filter);
        activity.findViewById(R.id.enroll_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.scan_qr).performClick();
        // Choosing scan closes the code dialog before the scanner starts.
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", intent.getAction());
        return intent;
    }

    /** A scan without "?code=" and a cancelled scan show their toasts and open nothing. */
    @Test
    public void scanWithoutCodeOrCancelled() throws Exception {
        login("anna@example.com", "anna1234");
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        // Each scan() call takes the scanner's intent off the started list. The final null check
        // therefore shows that neither result opened check-in.
        shadowOf(activity).receiveResult(scan(activity), Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "https://fanplay.example/join"));
        assertEquals(activity.getString(R.string.no_code_found), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(scan(activity), Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.scan_cancelled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Job 9: an invite link checks in at once when logged in, else after login through start-up. */
    @Test
    public void inviteLink() throws Exception {
        // Registered but logged out, the invite screen finishes and passes control to start-up,
        // which keeps the code for later.
        register();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://fanplay.example/join?code=JAZZ"));
        QRActivity qr = Robolectric.buildActivity(QRActivity.class, link).setup().get();
        assertTrue(qr.isFinishing());
        next(qr, StartupActivity.class);

        login("anna@example.com", "anna1234");
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals("JAZZ", next(startup, EventCheckinActivity.class).getStringExtra("event_code"));
        // the parked code is used once: the next start goes to the event list
        next(Robolectric.buildActivity(StartupActivity.class).setup().get(), EventListActivity.class);

        // Now logged in, the same link opens check-in directly without going through start-up.
        qr = Robolectric.buildActivity(QRActivity.class, link).setup().get();
        assertEquals("JAZZ", next(qr, EventCheckinActivity.class).getStringExtra("event_code"));
    }

    /** Job 9: OK records the event, announces it and goes on through start-up to the gallery. */
    @Test
    public void checkinOkRecordsEventAndOpensGallery() throws Exception {
        login("anna@example.com", "anna1234");
        // A one-element array lets the anonymous receiver count the eventchange broadcasts.
        int[] changes = {0};
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changes[0]++;
            }
        }, new IntentFilter("at.garmevan.eventchange"));
        // The lower-case code still checks in to event 1, stored with the code "SUMMER".
        EventCheckinActivity activity = checkinScreen("summer");
        await(activity::isFinishing);
        assertEquals(Long.valueOf(1), app().getCurrentEvent().getId());
        // The current event is kept in "reginfo" as JSON under "event", so it survives a restart.
        assertTrue(app().getSharedPreferences("reginfo", 0).getString("event", "").contains("\"code\":\"SUMMER\""));
        // Exactly one eventchange broadcast is sent per check-in.
        assertEquals(1, changes[0]);
        synchronized (server.state()) {
            assertTrue(anna().checkins.contains(1L));
        }
        Intent startup = next(activity, StartupActivity.class);
        // Check-in finishes and sends its intent to start-up, which, with an event now recorded,
        // routes to the gallery.
        next(Robolectric.buildActivity(StartupActivity.class, startup).setup().get(), GalleryActivity.class);
    }

    /** Job 9: GDPR shows the event's page and a box that must be ticked before the consent call. */
    @Test
    public void checkinGdprNeedsConsent() throws Exception {
        login("anna@example.com", "anna1234");
        // The check box appears only once the consent status has loaded. The page shown is the
        // server's details page for event 3.
        EventCheckinActivity activity = checkinScreen("KIDSCUP");
        await(() -> activity.findViewById(R.id.checkBox) != null);
        WebView page = activity.findViewById(R.id.webView);
        assertEquals(server.url() + "ev/3/details", shadowOf(page).getLastLoadedUrl());
        CheckBox box = activity.findViewById(R.id.checkBox);
        // Pressing on without the tick puts an error on the box and leaves the screen open.
        activity.findViewById(R.id.to_event_button).performClick();
        assertEquals(activity.getString(R.string.error_must_accept), box.getError().toString());

        // After the tick, both the consent and the check-in for event 3 are recorded on the
        // server.
        box.performClick();
        activity.findViewById(R.id.to_event_button).performClick();
        await(activity::isFinishing);
        synchronized (server.state()) {
            assertTrue(anna().eventConsents.contains(3L));
            assertTrue(anna().checkins.contains(3L));
        }
        assertEquals(Long.valueOf(3), app().getCurrentEvent().getId());
        next(activity, StartupActivity.class);
    }

    /** FAIL shows the server's message, an HTTP error the technical one; GDPR without a page. */
    @Test
    public void checkinFailHttpErrorAndNoDetails() throws Exception {
        // With only a registration and no login, check-in gets an HTTP error and shows the
        // technical message, not a server text.
        register();
        EventCheckinActivity activity = checkinScreen("SUMMER");
        await(() -> activity.findViewById(R.id.error_msg).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.error_techproblem), text(activity, R.id.error_msg));

        login("anna@example.com", "anna1234");
        // A FAIL answer shows the server's own message, and Up from this screen leads to the event
        // list.
        EventCheckinActivity failed = checkinScreen("NOPE");
        await(() -> failed.findViewById(R.id.error_msg).getVisibility() == View.VISIBLE);
        assertEquals("There is no event with the code NOPE.", text(failed, R.id.error_msg));
        assertEquals(EventListActivity.class.getName(), tapUp(failed).getComponent().getClassName());

        // Turning on consent for event 2, which has no details page, makes the consent screen show
        // the no_details placeholder. That placeholder sits in the child fragment manager of the
        // fragment in R.id.content.
        synchronized (server.state()) {
            server.state().event(2).consent = true;
        }
        EventCheckinActivity consent = checkinScreen("CITYRUN");
        await(() -> consent.findViewById(R.id.checkBox) != null);
        FragmentManager inner = consent.getSupportFragmentManager().findFragmentById(R.id.content).getChildFragmentManager();
        assertEquals(consent.getString(R.string.no_details), shown(inner));
    }

    /** Turned, or away while the answer comes: the screen shows one page of its own. */
    @Test
    public void checkinScreenTurnedOrAwayWhileCheckingIn() throws Exception {
        login("anna@example.com", "anna1234");
        ActivityController<EventCheckinActivity> failed = Robolectric.buildActivity(EventCheckinActivity.class,
                new Intent(app(), EventCheckinActivity.class).putExtra("event_code", "NOPE")).setup();
        settle();
        // After the failed answer, recreating the screen must leave exactly one fragment, still
        // showing the server's message.
        failed.recreate();
        settle();
        assertEquals(1, failed.get().getSupportFragmentManager().getFragments().size());
        assertEquals("There is no event with the code NOPE.", text(failed.get(), R.id.error_msg));

        ActivityController<EventCheckinActivity> away = Robolectric.buildActivity(EventCheckinActivity.class,
                new Intent(app(), EventCheckinActivity.class).putExtra("event_code", "KIDSCUP"));
        synchronized (server.state()) {
            // While this block holds the server state's lock, the answer cannot come. The screen
            // is set up, stopped and its state saved before the lock is released.
            away.setup().pause().stop().saveInstanceState(new Bundle());
        }
        settle(); // the consent status comes while the screen is away
        // Once the screen comes back, it must show the consent box from the answer that arrived
        // while it was stopped.
        away.restart().resume();
        await(() -> away.get().findViewById(R.id.checkBox) != null);
    }

    /**
     * Searches from the window's decor view, so any view in the activity can be found.
     */
    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the placeholder the fragment manager shows in R.id.content. */
    private static String shown(FragmentManager fragments) {
        // The fragment in R.id.content has a TextView as its root view, which carries the
        // placeholder text.
        return ((TextView) fragments.findFragmentById(R.id.content).getView()).getText().toString();
    }

    /** Job 10: the drawer's event details show the event's page, or the placeholder without one. */
    @Test
    public void eventDetailsFromDrawer() throws Exception {
        // Checked in at event 1, the drawer's details entry opens a screen loading the server's
        // ev/1/details page.
        checkIn("anna@example.com", "anna1234", "SUMMER");
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        drawer(activity).performIdentifierAction(R.id.nav_eventdetail, 0);
        EventDetailActivity details = Robolectric.buildActivity(EventDetailActivity.class,
                next(activity, EventDetailActivity.class)).setup().get();
        WebView page = details.findViewById(R.id.webView);
        assertEquals(server.url() + "ev/1/details", shadowOf(page).getLastLoadedUrl());

        // Event 2 has no details page, so the same entry shows the placeholder. Up from the
        // details screen goes to the gallery.
        checkIn("anna@example.com", "anna1234", "CITYRUN");
        drawer(activity).performIdentifierAction(R.id.nav_eventdetail, 0);
        details = Robolectric.buildActivity(EventDetailActivity.class,
                next(activity, EventDetailActivity.class)).setup().get();
        assertEquals(details.getString(R.string.no_details), shown(details.getSupportFragmentManager()));
        assertEquals(GalleryActivity.class.getName(), tapUp(details).getComponent().getClassName());
    }

    /** Job 21: the drawer's entries open their screens; the header names the user. */
    @Test
    public void drawerEntriesOpenTheirScreens() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        app().saveUserData("Anna", "anna@example.com");
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Anna", text(header, R.id.line1));
        assertEquals("anna@example.com", text(header, R.id.line2));
        // Each pair is a drawer item id and the screen it must open, and each item must be visible
        // for a checked-in user.
        Object[][] entries = {{R.id.nav_eventlist, EventListActivity.class}, {R.id.nav_eventdetail, EventDetailActivity.class},
                {R.id.nav_winners, WinnerListActivity.class}, {R.id.nav_consent, ShowConsentActivity.class},
                {R.id.nav_settings, SettingsActivity.class}, {R.id.nav_license, LicenseActivity.class},
                {R.id.nav_about, AboutActivity.class}};
        for (Object[] entry : entries) {
            assertTrue(drawer(activity).findItem((Integer) entry[0]).isVisible());
            drawer(activity).performIdentifierAction((Integer) entry[0], 0);
            next(activity, (Class<?>) entry[1]);
        }
    }

    /** The drawer follows the login, userdata, eventchange and logout broadcasts. */
    @Test
    public void drawerFollowsLoginAndEventState() throws Exception {
        // Registered but not logged in: the header says not logged in with an empty second line,
        // and only the login entry is visible.
        register();
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        Menu menu = drawer(activity);
        assertEquals(activity.getString(R.string.not_logged_in), text(header, R.id.line1));
        assertEquals("", text(header, R.id.line2));
        assertVisible(menu, true, false, false, false);
        menu.performIdentifierAction(R.id.nav_login, 0);
        next(activity, LoginActivity.class);

        // Login and the saved user data arrive by broadcast, so the main looper is idled before
        // the header and menu are checked. At this point details stay hidden.
        login("anna@example.com", "anna1234");
        app().saveUserData("Anna", "anna@example.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Anna", text(header, R.id.line1));
        assertVisible(menu, false, true, true, false);

        // Recording a check-in for event 1 makes the details entry visible as well.
        EventItem event = new EventItem();
        event.setId(1L);
        app().recordCheckin(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertVisible(menu, false, true, true, true);

        // Logout puts the header and the menu back to the logged-out state.
        app().logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.not_logged_in), text(header, R.id.line1));
        assertVisible(menu, true, false, false, false);
    }

    /**
     * The flags go in the order login, logout, event list, event details.
     */
    private static void assertVisible(Menu menu, boolean login, boolean logout, boolean list, boolean details) {
        assertEquals(login, menu.findItem(R.id.nav_login).isVisible());
        assertEquals(logout, menu.findItem(R.id.nav_logout).isVisible());
        assertEquals(list, menu.findItem(R.id.nav_eventlist).isVisible());
        assertEquals(details, menu.findItem(R.id.nav_eventdetail).isVisible());
    }

    /** Job 21: the bottom navigation opens photo, vote and messages; the gallery, shown, nothing. */
    @Test
    public void bottomNavigation() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        View nav = gallery.findViewById(R.id.bottom_navigation);
        // Selecting the gallery while already in the gallery starts nothing.
        nav.findViewById(R.id.nav_gallery).performClick();
        assertNull(shadowOf(gallery).getNextStartedActivity());
        nav.findViewById(R.id.nav_photo).performClick();
        next(gallery, TakePhotoActivity.class);
        nav.findViewById(R.id.nav_vote).performClick();
        next(gallery, VotingActivity.class);
        nav.findViewById(R.id.nav_message).performClick();
        next(gallery, MessagesActivity.class);
    }

    /** Job 22: logout tells the server, keeps the registration, signs out and restarts cleanly. */
    @Test
    public void logoutFromDrawer() throws Exception {
        checkIn("anna@example.com", "anna1234", "SUMMER");
        // The user's token is read before logout so the server can be checked for that session's
        // removal.
        String userToken = app().getSharedPreferences("reginfo", 0).getString("userToken", null);
        // A Google account and a Facebook access token are set so the logout can be seen to clear
        // both.
        GoogleSignIn.getSignedInAccountFromIntent(new Intent().putExtra("id", "g-1"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-token"));
        EventListActivity activity = Robolectric.buildActivity(EventListActivity.class).setup().get();
        drawer(activity).performIdentifierAction(R.id.nav_logout, 0);

        Intent startup = next(activity, StartupActivity.class);
        // The flags must be exactly CLEAR_TASK and NEW_TASK, so start-up opens on a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, startup.getFlags());
        // The server removes the session in the background, so the check is polled under the
        // state's lock.
        await(() -> {
            synchronized (server.state()) {
                return !server.state().sessions.containsKey(userToken);
            }
        });
        assertFalse(app().isLoggedIn());
        assertNull(app().getCurrentEvent());
        // The device registration stays, and the auth header falls back to the stored device
        // authToken behind "Bearer ".
        assertTrue(app().isRegistered());
        assertEquals("Bearer " + app().getSharedPreferences("reginfo", 0).getString("authToken", null), app().getAuthHeader());
        assertNull(GoogleSignIn.getLastSignedInAccount(app()));
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
