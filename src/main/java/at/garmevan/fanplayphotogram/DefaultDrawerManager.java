/*
 * Sets up an activity's toolbar, navigation drawer and drawer menu, and keeps the menu in step
 * with the login and event state held by PhotogrammApplication. The constructor wires the views,
 * registers itself as a lifecycle observer and subscribes to local broadcasts. Each login, logout,
 * user data or event change broadcast from the application reruns updateNavigationView. Menu taps
 * go through handleNavigationItem, which starts the matching activity or logs out and then closes
 * the drawer. The receiver is unregistered when the owning activity reaches ON_DESTROY, so each
 * manager is bound to the one activity passed in.
 */
package at.garmevan.fanplayphotogram;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.activity.AboutActivity;
import at.garmevan.fanplayphotogram.activity.EventDetailActivity;
import at.garmevan.fanplayphotogram.activity.EventListActivity;
import at.garmevan.fanplayphotogram.activity.LicenseActivity;
import at.garmevan.fanplayphotogram.activity.LoginActivity;
import at.garmevan.fanplayphotogram.activity.SettingsActivity;
import at.garmevan.fanplayphotogram.activity.ShowConsentActivity;
import at.garmevan.fanplayphotogram.activity.StartupActivity;
import at.garmevan.fanplayphotogram.activity.WinnerListActivity;
import at.garmevan.fanplayphotogram.model.EventItem;
import at.garmevan.fanplayphotogram.model.SimpleResponse;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DefaultDrawerManager implements LifecycleObserver {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DefaultDrawerManager.class);

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private AppCompatActivity activity;

    /**
     * The activity's layout must contain views with the ids toolbar, drawer_layout and nav_view.
     * The toolbar has to become the support action bar before the toggle is attached to it.
     */
    public DefaultDrawerManager(AppCompatActivity activity) {
        toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);

        drawerLayout = activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        // Makes the toggle's icon match the drawer's current open or closed state right after
        // setup.
        toggle.syncState();

        navigationView = activity.findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(item -> handleNavigationItem(item));

        // The activity field is set before the receiver is registered and the menu is filled,
        // because both read it.
        this.activity = activity;
        this.activity.getLifecycle().addObserver(this);

        registerReceiver();

        // Initial fill of menu visibility and header text; later changes arrive through
        // authReceiver.
        updateNavigationView();
    }

    public static DefaultDrawerManager create(AppCompatActivity activity) {
        return new DefaultDrawerManager(activity);
    }

    /**
     * Returns false for ids it does not handle, which leaves the drawer open and the item
     * unselected. Every handled id closes the start drawer once its action has been started.
     */
    private boolean handleNavigationItem(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.nav_settings) {
            openSettings();
        } else if (id == R.id.nav_license) {
            openLicense();
        } else if (id == R.id.nav_about) {
            openAbout();
        } else if (id == R.id.nav_consent) {
            openConsent();
        } else if (id == R.id.nav_login) {
            openLogin();
        } else if (id == R.id.nav_logout) {
            logout();
        } else if (id == R.id.nav_eventlist) {
            openEventList();
        } else if (id == R.id.nav_eventdetail) {
            openEventDetail();
        } else if (id == R.id.nav_winners) {
            openWinners();
        } else {
            return false;
        }

        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Shows login or logout, event list and event detail depending on isLoggedIn, which reads the
     * stored user token rather than the in-memory one. The header's first line gets the user name
     * or the not-logged-in text. The second line gets the email, or null when logged out, which
     * empties it.
     */
    private void updateNavigationView() {
        PhotogrammApplication app = PhotogrammApplication.get(activity);

        final boolean loggedIn = app.isLoggedIn();

        Menu menu = navigationView.getMenu();
        MenuItem login = menu.findItem(R.id.nav_login);
        MenuItem logout = menu.findItem(R.id.nav_logout);
        MenuItem eventDetail = menu.findItem(R.id.nav_eventdetail);
        MenuItem eventList = menu.findItem(R.id.nav_eventlist);

        if (loggedIn) {
            login.setVisible(false);
            logout.setVisible(true);
            eventDetail.setVisible(true);
            eventList.setVisible(true);
        } else {
            login.setVisible(true);
            logout.setVisible(false);
            eventDetail.setVisible(false);
            eventList.setVisible(false);
        }

        // header update
        View headerView = navigationView.getHeaderView(0);
        TextView text1 = headerView.findViewById(R.id.line1);
        TextView text2 = headerView.findViewById(R.id.line2);

        String user = null;
        if (loggedIn) {
            text1.setText(app.getUserName());
            user = app.getUserEmail();
        } else {
            text1.setText(R.string.not_logged_in);
        }
        text2.setText(user);

        // Applied after the logged-in branch, so a logged-in user with no checked-in event still
        // has event detail hidden. For example, logged in with no event leaves login hidden and
        // logout and event list visible, with event detail hidden.
        if (app.getCurrentEvent() == null) {
            eventDetail.setVisible(false);
        }
    }

    private void openSettings() {
        Intent intent = new Intent(activity, SettingsActivity.class);
        activity.startActivity(intent);
    }

    /**
     * The server logout runs asynchronously and its result is only logged; local state is cleared
     * right away without waiting for it.
     */
    private void logout() {
        PhotogrammApplication app = PhotogrammApplication.get(activity);
        app.getApi().logout().enqueue(new Callback<SimpleResponse>() {
            @Override
            public void onResponse(Call<SimpleResponse> call, Response<SimpleResponse> r) {
                logger.debug("logout processed");
            }

            @Override
            public void onFailure(Call<SimpleResponse> call, Throwable t) {
                logger.debug("logout not processed due to failure", t);
            }
        });

        // Clears the stored user data and event and broadcasts the logout action, which this
        // manager's own receiver picks up to refresh the menu.
        app.logout();

        // Built with the server client id and an email request; the completion listener is bound
        // to the activity and does nothing.
        com.google.android.gms.auth.api.signin.GoogleSignInOptions gso =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(activity.getString(R.string.server_client_id))
                        .requestEmail()
                        .build();
        GoogleSignIn.getClient(activity, gso).signOut().addOnCompleteListener(activity, new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                // nothing to do once the sign out has finished
            }
        });

        // Also ends any Facebook login session.
        LoginManager.getInstance().logOut();

        // CLEAR_TASK together with NEW_TASK finishes every activity in the current task, so back
        // navigation cannot return to the screens shown while logged in.
        Intent intent = new Intent(activity, StartupActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    private void openLicense() {
        Intent intent = new Intent(activity, LicenseActivity.class);
        activity.startActivity(intent);
    }

    private void openConsent() {
        Intent intent = new Intent(activity, ShowConsentActivity.class);
        activity.startActivity(intent);
    }

    private void openAbout() {
        Intent intent = new Intent(activity, AboutActivity.class);
        activity.startActivity(intent);
    }

    private void openLogin() {
        Intent intent = new Intent(activity, LoginActivity.class);
        activity.startActivity(intent);
    }

    private void openEventList() {
        Intent intent = new Intent(activity, EventListActivity.class);
        // CLEAR_TOP finishes any activities above an existing EventListActivity in the task
        // instead of stacking another one on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    private void openEventDetail() {
        Intent intent = new Intent(activity, EventDetailActivity.class);

        // Passes the application's current event as the "event" extra; this menu item is only made
        // visible while a current event exists.
        EventItem event = PhotogrammApplication.get(activity).getCurrentEvent();
        logger.debug("fetch event {} - {} from app", event.getId(), event.getName());
        intent.putExtra("event", event);

        activity.startActivity(intent);
    }

    private void openWinners() {
        Intent intent = new Intent(activity, WinnerListActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Any of the four registered actions triggers a full refresh; the intent's contents are not
     * read.
     */
    private BroadcastReceiver authReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNavigationView();
        }
    };

    /**
     * The action strings match those PhotogrammApplication broadcasts from saveLogin, logout,
     * saveUserData, recordCheckin and recordCheckout. LocalBroadcastManager delivers only
     * broadcasts sent within this app.
     */
    private void registerReceiver() {
        logger.debug("register broadcast listener");
        IntentFilter filter = new IntentFilter();
        filter.addAction("at.garmevan.login");
        filter.addAction("at.garmevan.logout");
        filter.addAction("at.garmevan.userdata");
        filter.addAction("at.garmevan.eventchange");
        LocalBroadcastManager.getInstance(activity).registerReceiver(authReceiver, filter);
    }

    private void unregisterReceiver() {
        logger.debug("unregister broadcast listener");
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(authReceiver);
    }

    /**
     * Returns true when the start drawer was open and is now closing, so a caller can tell whether
     * anything was closed; false means nothing changed.
     */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        return false;
    }

    /**
     * Runs when the observed activity is destroyed. Unregistering here stops the local broadcast
     * manager from holding the receiver, and with it this manager and the activity, after
     * destruction.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestry() {
        unregisterReceiver();
    }
}
