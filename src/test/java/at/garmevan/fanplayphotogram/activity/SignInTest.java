/*
 * Robolectric tests drive the login screen's sign-in and register tabs, the Google and Facebook
 * result paths, contact-based email suggestions and the consent screen against a stub server. Each
 * test starts an activity, types into fields, clicks buttons and then polls with the inherited
 * await until an asynchronous answer shows. It then checks field errors, dialog fragments found by
 * tag, the next started activity, the app's saved login and the server's state. That state is
 * shared with the server, so every read or change of it takes place inside synchronized
 * (server.state()). Tests that need seeded accounts such as Anna's call the inherited register()
 * first.
 */
package at.garmevan.fanplayphotogram.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.AppTestBase;
import at.garmevan.fanplayphotogram.model.GoogleLoginRequest;
import at.garmevan.fanplayphotogram.model.Login2Response;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.State;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-7: email sign-in, registration, Google and Facebook login, email suggestions, consent. */
public class SignInTest extends AppTestBase {

    /**
     * Read once when the class loads, so dates built from it stay relative to the current year;
     * for example, YEAR - 101 is always a birth year more than 100 years back.
     */
    private static final int YEAR = Calendar.getInstance().get(Calendar.YEAR);

    /**
     * Set by start and read by fragment and progress, so each test must call start before using
     * those helpers.
     */
    private LoginActivity activity;

    /** Starts the login screen and returns the view of its sign-in (0) or register (1) tab. */
    private View start(int tab) {
        // setup() runs the activity through create, start and resume, so both tab fragments exist
        // and have views when fragment is called.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return fragment(tab).getView();
    }

    /**
     * Finds the tab by fragment class rather than pager position: 0 maps to LoginFragment and any
     * other number to RegisterFragment.
     */
    private Fragment fragment(int tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if ((tab == 0 ? LoginFragment.class : RegisterFragment.class).isInstance(f)) {
                return f;
            }
        }
        // No matching fragment is attached, so the test fails here instead of with a null view
        // later.
        throw new AssertionError("no tab " + tab);
    }

    /**
     * Sets the text directly without key events, so whatever reacts to the text still sees the
     * change.
     */
    private static void type(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * Returns null when the field carries no error, so assertNull(error(...)) checks that a field
     * passed validation.
     */
    private static String error(View view, int id) {
        CharSequence error = ((TextView) view.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Null until a dialog fragment with the tag is added, which is the condition await polls on.
     * The text is read from the platform message view, so the dialog must show its text in
     * android.R.id.message.
     */
    private static String dialog(AppCompatActivity a, String tag) {
        DialogFragment f = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
        return f == null ? null : ((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Removes the intent from the shadow's queue, so a second call returns the following started
     * activity or null.
     */
    private static String next(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /**
     * Returns the View visibility constant: VISIBLE while a request runs and GONE once the form is
     * back.
     */
    private int progress() {
        return activity.findViewById(R.id.login_progress).getVisibility();
    }

    /**
     * The month is zero-based as in DatePicker, so pickDate(1990, 4, 7) writes May and the field
     * reads "1990-05-07".
     */
    private static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the date listener's write into the text field happens before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickCountry(String name) {
        // Idles first so the country picker opened by a focus change is showing before it is
        // looked up as the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Select Country", shadowOf(picker).getTitle().toString());
        ListAdapter items = picker.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches the item's toString exactly, for example "Germany", and fails the test when
            // no row has that name.
            if (name.equals(items.getItem(i).toString())) {
                shadowOf(picker).clickOnItem(i);
                return;
            }
        }
        fail("no country " + name);
    }

    private State.User user(String email) {
        // Uses the same monitor that the tests hold when they change the server state.
        synchronized (server.state()) {
            return server.state().userByEmail(email);
        }
    }

    /**
     * Gives the number of server sessions; an unchanged count proves that a rejected form never
     * sent a login call.
     */
    private int sessions() {
        synchronized (server.state()) {
            return server.state().sessions.size();
        }
    }

    // job 2
    @Test
    public void emailSignIn() throws Exception {
        // Seeds the accounts, so Anna's credentials are accepted below.
        register();
        View page = start(0);
        // The reset link opens a browser view intent on the stub server's address, before anything
        // is typed.
        page.findViewById(R.id.pw_reset).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18080/pwreset", browser.getDataString());

        type(page, R.id.email, "anna@example.com");
        type(page, R.id.password, "anna1234");
        page.findViewById(R.id.email_sign_in_button).performClick();
        // Checked right after the click, before any answer, so the progress view must appear
        // synchronously.
        assertEquals(View.VISIBLE, progress());
        // The activity finishes only after a successful login, which makes finishing the wait
        // condition.
        await(activity::isFinishing);
        assertEquals(View.GONE, progress());
        assertEquals(StartupActivity.class.getName(), next(activity));
        assertTrue(app().isLoggedIn());
        assertEquals("anna@example.com", app().getUserEmail());
        // The user name arrives through a later call, so it is awaited separately from the email.
        await(() -> "Anna".equals(app().getUserName()));
    }

    // job 2: field checks, HTTP error, wrong credentials, GDPR
    @Test
    public void emailSignInChecksAndAnswers() throws Exception {
        // No register() call yet, so Anna is unknown to the server at first.
        View page = start(0);
        View email = page.findViewById(R.id.email);
        int sessions = sessions();
        page.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("This field is required", error(page, R.id.email));
        assertEquals("This field is required", error(page, R.id.password));
        // Both fields fail, and focus ends on the email field.
        assertTrue(email.isFocused());
        // "anna" fails the email check and the five-character "anna1" fails the length check,
        // while "anna1234" passes both later.
        type(page, R.id.email, "anna");
        type(page, R.id.password, "anna1");
        page.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("This email address is invalid", error(page, R.id.email));
        assertEquals("This password is too short", error(page, R.id.password));
        assertEquals(View.GONE, progress());
        assertEquals(sessions, sessions());

        // not registered: the server refuses the call with HTTP 401
        type(page, R.id.email, "anna@example.com");
        type(page, R.id.password, "anna1234");
        page.findViewById(R.id.email_sign_in_button).performClick();
        // An HTTP 401 is shown as the generic dialog tagged techproblems, not as a server message.
        await(() -> dialog(activity, "techproblems") != null);
        assertEquals("A technical problem occurred. Please try again later.", dialog(activity, "techproblems"));
        assertEquals(View.GONE, progress());

        // The email field still holds Anna's address, so only the password is retyped.
        register();
        type(page, R.id.password, "wrong-pw");
        page.findViewById(R.id.email_sign_in_button).performClick();
        // Wrong credentials produce the errdlg dialog quoting the server's text, and the user
        // stays logged out.
        await(() -> dialog(activity, "errdlg") != null);
        assertEquals("The server says: Wrong email or password.", dialog(activity, "errdlg"));
        assertFalse(activity.isFinishing());
        assertFalse(app().isLoggedIn());

        synchronized (server.state()) {
            // With consent cleared, a correct login routes to ConsentActivity instead of
            // StartupActivity.
            server.state().userByEmail("anna@example.com").consented = false;
        }
        type(page, R.id.password, "anna1234");
        page.findViewById(R.id.email_sign_in_button).performClick();
        await(activity::isFinishing);
        assertEquals(ConsentActivity.class.getName(), next(activity));
        assertEquals("anna@example.com", app().getUserEmail());
    }

    // job 3
    @Test
    public void registration() throws Exception {
        register();
        View page = start(1);
        type(page, R.id.full_name, "Dora Maier");
        type(page, R.id.email, "dora@example.com");
        // The server stores the country lower-cased ("at") and the date zero-padded ("1990-5-7"
        // becomes "1990-05-07").
        type(page, R.id.country, "AT");
        type(page, R.id.dob, "1990-5-7");
        type(page, R.id.password, "dora1234");
        ((CheckBox) page.findViewById(R.id.consent_box)).setChecked(true);
        page.findViewById(R.id.register_button).performClick();
        await(() -> dialog(activity, "success") != null);
        assertEquals("You are registered with dora@example.com.", dialog(activity, "success"));
        State.User dora = user("dora@example.com");
        assertEquals("Dora Maier", dora.nickName);
        assertEquals("1990-05-07", dora.dob);
        assertEquals("at", dora.country);
    }

    // job 3: every check with focus on the last failing field, pickers, consent document, repeated email
    @Test
    public void registrationChecksAndPickers() throws Exception {
        register();
        View page = start(1);
        // The register tab prefills "US", so the field is cleared to make country fail as required
        // too.
        assertEquals("US", ((TextView) page.findViewById(R.id.country)).getText().toString());
        type(page, R.id.country, "");
        page.findViewById(R.id.register_button).performClick();
        // Every field fails at once; focus goes to the topmost failing field, full_name.
        for (int id : new int[]{R.id.consent_box, R.id.password, R.id.dob, R.id.country, R.id.email, R.id.full_name}) {
            assertNotNull(error(page, id));
        }
        assertEquals("This field is required", error(page, R.id.full_name));
        assertTrue(page.findViewById(R.id.full_name).isFocused());

        type(page, R.id.full_name, "Dora");
        type(page, R.id.email, "dora");
        type(page, R.id.country, "AUT");
        // A birth date in the current year is rejected as invalid.
        type(page, R.id.dob, YEAR + "-01-01");
        type(page, R.id.password, "dora");
        page.findViewById(R.id.register_button).performClick();
        assertNull(error(page, R.id.full_name));
        assertEquals("This email address is invalid", error(page, R.id.email));
        assertEquals("This country is invalid", error(page, R.id.country));
        assertEquals("This date is invalid", error(page, R.id.dob));
        assertEquals("This password is too short", error(page, R.id.password));
        assertEquals("Your consent is required", error(page, R.id.consent_box));
        // full_name now passes, so focus moves to email, the topmost field still failing.
        assertTrue(page.findViewById(R.id.email).isFocused());

        // a birth year over 100 years ago is the only fault: focus opens the date picker on it
        type(page, R.id.email, "anna@example.com");
        type(page, R.id.country, "at");
        // This birth year is the only fault left, and moving focus to the date opens the picker
        // preset to that year.
        type(page, R.id.dob, (YEAR - 101) + "-06-01");
        type(page, R.id.password, "anna1234");
        ((CheckBox) page.findViewById(R.id.consent_box)).setChecked(true);
        page.findViewById(R.id.register_button).performClick();
        assertEquals("This date is invalid", error(page, R.id.dob));
        assertNull(error(page, R.id.country));
        assertEquals(YEAR - 101, ((DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).getDatePicker().getYear());
        pickDate(1990, 4, 7);
        assertEquals("1990-05-07", ((TextView) page.findViewById(R.id.dob)).getText().toString());
        // Focusing the country field opens the country picker; choosing "Germany" writes the code
        // "DE".
        page.findViewById(R.id.country).requestFocus();
        pickCountry("Germany");
        assertEquals("DE", ((TextView) page.findViewById(R.id.country)).getText().toString());

        page.findViewById(R.id.view_consent_btn).performClick();
        // The consent-document button starts ShowConsentActivity; next consumes that intent.
        assertEquals(ShowConsentActivity.class.getName(), next(activity));

        page.findViewById(R.id.register_button).performClick();
        await(() -> dialog(activity, "errdlg") != null);
        // Anna's address is already taken, so the server refuses with errdlg.
        assertEquals("The server says: The email anna@example.com is already registered.", dialog(activity, "errdlg"));
        synchronized (server.state()) {
            // The user count stays as register() left it, proving that no refused attempt added a
            // user.
            assertEquals(3, server.state().users.size());
        }
    }

    // job 4
    @Test
    public void googleSignIn() throws Exception {
        register();
        View page = start(0);
        page.findViewById(R.id.google_sign_in_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // The sign-in button starts an activity for a result with the Google sign-in action.
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", request.intent.getAction());
        // The result extras id, idToken and email act as the signed-in account; Gina is new, so
        // she is sent to consent.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("id", "g-1").putExtra("idToken", "google-token-1").putExtra("email", "gina@example.com"));
        await(activity::isFinishing);
        assertEquals(ConsentActivity.class.getName(), next(activity));
        assertEquals("gina@example.com", app().getUserEmail());
        synchronized (server.state()) {
            // The server records the account under "google:" followed by the ID token.
            assertTrue(server.state().users.values().stream().anyMatch(u -> "google:google-token-1".equals(u.social)));
        }
    }

    // job 4: failed sign-in, then an account already signed in is used without the intent
    @Test
    public void googleFailureAndSignedInAccount() throws Exception {
        register();
        View page = start(0);
        page.findViewById(R.id.google_sign_in_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The status code is passed through into the dialog text, which ends with an empty message
        // part after "12501: ".
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, new Intent().putExtra("statusCode", 12501));
        await(() -> dialog(activity, "googleproblems") != null);
        assertEquals("Google sign-in failed: 12501: ", dialog(activity, "googleproblems"));
        assertEquals(View.GONE, progress()); // the form is back for another try
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());

        // This call leaves a signed-in account in place, so the next click goes straight to login
        // with no sign-in intent.
        com.google.android.gms.auth.api.signin.GoogleSignIn.getSignedInAccountFromIntent(
                new Intent().putExtra("id", "g-2").putExtra("idToken", "google-token-2"));
        // Clears the queue, so the null at the end refers only to the second click.
        shadowOf(activity).clearNextStartedActivities();
        page.findViewById(R.id.google_sign_in_button).performClick();
        await(activity::isFinishing);
        assertEquals(ConsentActivity.class.getName(), next(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // job 5
    @Test
    public void facebookLogin() throws Exception {
        register();
        synchronized (server.state()) {
            // Linking Ben to the token "fb-ben" lets the Facebook answer below log in as him; he
            // has consented, so he lands on StartupActivity.
            server.state().userByEmail("ben@example.com").social = "facebook:fb-ben";
        }
        View page = start(0);
        page.findViewById(R.id.fb_sign_in_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.facebook.LOGIN", intent.getAction());
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("access_token", "fb-ben"));
        await(activity::isFinishing);
        assertEquals(StartupActivity.class.getName(), next(activity));
        assertTrue(app().isLoggedIn());
        await(() -> "Ben".equals(app().getUserName()));
        assertEquals("ben@example.com", app().getUserEmail());
    }

    // job 5: cancel does nothing, an error shows the Facebook problem dialog
    @Test
    public void facebookCancelAndError() throws Exception {
        register();
        View page = start(0);
        page.findViewById(R.id.fb_sign_in_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancel comes with null data; idling runs any posted handling, after which no dialog
        // shows and the activity stays.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fbproblems"));
        assertFalse(activity.isFinishing());

        page.findViewById(R.id.fb_sign_in_button).performClick();
        intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK carrying an "error" extra still fails, showing that text in the fbproblems
        // dialog.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra("error", "no network"));
        await(() -> dialog(activity, "fbproblems") != null);
        assertEquals("Facebook login failed: no network", dialog(activity, "fbproblems"));
        assertFalse(app().isLoggedIn());
    }

    /** The owner's profile contact with two email addresses. */
    public static class ProfileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Fills rows by position, so the caller's projection must list the address first and one
         * more column second. Any other URI or selection gets an empty cursor with the requested
         * columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"))
                    && args[0].equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                cursor.addRow(new Object[]{"me@example.com", 1});
                cursor.addRow(new Object[]{"me@work.example", 0});
            }
            return cursor;
        }

        /**
         * Query-only provider: the write and type methods report nothing done.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    // job 6
    @Test
    public void emailSuggestions() {
        // Registering under the contacts authority makes profile lookups reach ProfileProvider,
        // and granting READ_CONTACTS avoids a permission request.
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        View page = start(0);
        AutoCompleteTextView email = page.findViewById(R.id.email);
        AutoCompleteTextView registerEmail = fragment(1).getView().findViewById(R.id.email);
        // The adapters are set asynchronously when the contacts load finishes, for both tabs.
        await(() -> email.getAdapter() != null && registerEmail.getAdapter() != null);
        assertEquals(2, email.getAdapter().getCount());
        assertEquals("me@example.com", email.getAdapter().getItem(0));
        // The register tab lists the same addresses in the provider's row order.
        assertEquals("me@work.example", registerEmail.getAdapter().getItem(1));
    }

    // job 6: without the permission it is asked for and no loader starts
    @Test
    public void emailSuggestionsWithoutPermission() {
        start(0);
        // Without the permission the activity asks for READ_CONTACTS, and neither tab creates
        // loader 0.
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(fragment(0).getLoaderManager().getLoader(0));
        assertNull(fragment(1).getLoaderManager().getLoader(0));
    }

    private ConsentActivity startConsent() throws Exception {
        register();
        // Calls the API synchronously on the test thread; Dora signing in through Google lacks
        // consent, so the answer status is "GDPR".
        Login2Response gdpr = app().getApi().loginWithGoogle(new GoogleLoginRequest("dora@example.com")).execute().body();
        assertEquals("GDPR", gdpr.getStatus());
        // The saved token makes ConsentActivity act as Dora.
        app().saveLogin(gdpr.getAccessToken(), null, "dora@example.com");
        return Robolectric.buildActivity(ConsentActivity.class).setup().get();
    }

    // job 7
    @Test
    public void consent() throws Exception {
        ConsentActivity consent = startConsent();
        TextView country = consent.findViewById(R.id.country);
        TextView dob = consent.findViewById(R.id.dob);
        // The consent screen also prefills "US".
        assertEquals("US", country.getText().toString());
        // Focusing the date field opens the date picker, which pickDate then answers.
        dob.requestFocus();
        pickDate(1990, 4, 7);
        assertEquals("1990-05-07", dob.getText().toString());
        country.requestFocus();
        pickCountry("Austria");
        assertEquals("AT", country.getText().toString());
        consent.findViewById(R.id.accept_button).performClick();
        await(consent::isFinishing);
        assertEquals(StartupActivity.class.getName(), next(consent));
        State.User dora = user("dora@example.com");
        assertTrue(dora.consented);
        assertEquals("1990-05-07", dora.dob);
        // Here the country is stored as typed, "AT", unlike the lower-cased "at" from
        // registration.
        assertEquals("AT", dora.country);
        // the profile call succeeds only with the new token the consent call answered
        await(() -> "dora".equals(app().getUserName()));
        assertTrue(app().isLoggedIn());
    }

    // job 7: field checks, a non-OK answer, decline
    @Test
    public void consentChecksAnswerAndDecline() throws Exception {
        ConsentActivity consent = startConsent();
        TextView country = consent.findViewById(R.id.country);
        TextView dob = consent.findViewById(R.id.dob);
        // Both fields are empty, so both report "This field is required".
        country.setText("");
        consent.findViewById(R.id.accept_button).performClick();
        assertEquals("This field is required", country.getError().toString());
        assertEquals("This field is required", dob.getError().toString());
        // "AUT" fails the country check while the date passes, so only country keeps an error.
        country.setText("AUT");
        dob.setText("1990-05-07");
        consent.findViewById(R.id.accept_button).performClick();
        assertEquals("This country is invalid", country.getError().toString());
        assertNull(dob.getError());

        country.setText("AT");
        // Ten years old passes the local checks but the server refuses; the screen stays and
        // consent remains false.
        dob.setText((YEAR - 10) + "-05-07");
        consent.findViewById(R.id.accept_button).performClick();
        await(() -> dialog(consent, "errdlg") != null);
        assertEquals("The server says: Consent can only be given from the age of 16.", dialog(consent, "errdlg"));
        assertFalse(consent.isFinishing());
        assertFalse(user("dora@example.com").consented);

        // Declining finishes the screen and logs out at once, with no server round trip awaited.
        consent.findViewById(R.id.decline_button).performClick();
        assertTrue(consent.isFinishing());
        assertFalse(app().isLoggedIn());
    }
}
