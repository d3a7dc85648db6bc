package at.garmevan.fanplayphotogram;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;

import at.garmevan.fanplaypg2.R;

import at.garmevan.fanplayphotogram.model.EventCheckinRequest;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.Login2Response;
import at.garmevan.fanplayphotogram.model.LoginRequest;
import at.garmevan.fanplayphotogram.model.RegisterDeviceRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import com.bumptech.glide.Glide;

import stubserver.State;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server replacement on the address of the app's setting, and sets
 * the app up as a user would have it (registered, logged in, checked in) through the app's own API.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(StubServer.DEFAULT_PORT);
    }

    /** Drops FileProvider's roots, which would outlive a test in the process (in its folders). */
    @Before
    public void resetProcessState() {
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Ends Glide, which would outlive the test with its app and HTTP client (and that test's token),
     * and waits for its loads, whose answers would otherwise reach the next test's main looper.
     */
    @After
    public void stopServer() {
        Glide.tearDown();
        server.stop();
    }

    protected static PhotogrammApplication app() {
        return (PhotogrammApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, while network threads answer. */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in time");
    }

    /** Waits until no call is running, then runs what their answers posted (as a user's pause would). */
    protected static void settle() {
        await(() -> app().getHttpClient().dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Puts these tokens in place of the server's (none: calls answer 401); gives the old ones. */
    protected Map<String, State.Session> swapSessions(Map<String, State.Session> back) {
        synchronized (server.state()) {
            Map<String, State.Session> sessions = new HashMap<>(server.state().sessions);
            server.state().sessions.clear();
            if (back != null) {
                server.state().sessions.putAll(back);
            }
            return sessions;
        }
    }

    /** A pull ends in the spinner's animation, which calls the listener; Robolectric runs no such animation. */
    protected static void pullToRefresh(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /** Taps the Up arrow of the screen's toolbar, as a user would; gives the screen it opens instead. */
    protected static Intent tapUp(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Registers the device and accepts the terms, as the start screen does. */
    protected static void register() throws Exception {
        RegisterDeviceRequest request = new RegisterDeviceRequest();
        String id = UUID.randomUUID().toString();
        request.setInstid(id);
        request.setRegid("test-token");
        request.setDevtype("And");
        app().saveRegistration(id, app().getApi().registerDevice(request).execute().body().getDeviceToken());
        app().setTermsAccepted(true);
    }

    /** Registers and logs in as a seeded user (see stubs/server/resources/stubserver/seed.json). */
    protected static void login(String email, String password) throws Exception {
        register();
        LoginRequest request = new LoginRequest();
        request.setEmail(email);
        request.setPassword(password);
        Login2Response response = app().getApi().loginUser(request).execute().body();
        assertEquals("OK", response.getStatus());
        app().saveLogin(response.getAccessToken(), email, email);
    }

    /** Logs in and checks in to the event with the given code. */
    protected static EventItem checkIn(String email, String password, String code) throws Exception {
        login(email, password);
        EventItem event = app().getApi().checkIn(new EventCheckinRequest(code)).execute().body().getEvent();
        app().recordCheckin(event);
        return event;
    }
}
