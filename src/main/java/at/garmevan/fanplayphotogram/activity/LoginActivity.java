/*
 * Runs the sign-in screen: a two-tab pager for email sign-in and registration, plus Google and
 * Facebook sign-in, all sending requests through the Retrofit API held by the application object.
 * Each login path first calls showProgress(true), enqueues its request, and routes the reply
 * through handleLoginResponse. That method hides the spinner, stores the access token on success,
 * moves on to StartupActivity or ConsentActivity and finishes this screen. Google sign-in first
 * opens the Google sign-in screen with request code 0 and comes back through onActivityResult
 * before the ID token is sent. Registration does not log in; it only reports success or the
 * server's message.
 */
package at.garmevan.fanplayphotogram.activity;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.ProfileLoader;
import at.garmevan.fanplayphotogram.model.FacebookLoginRequest;
import at.garmevan.fanplayphotogram.model.GoogleLoginRequest;
import at.garmevan.fanplayphotogram.model.Login2Response;
import at.garmevan.fanplayphotogram.model.LoginRequest;
import at.garmevan.fanplayphotogram.model.RegisterUser2Request;
import at.garmevan.fanplayphotogram.model.RegisterUser2Response;

import retrofit2.Response;

import com.facebook.FacebookException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A login screen that offers login via email/password, Facebook or Google, and user registration.
 */
public class LoginActivity extends AppCompatActivity {

    private Logger logger = LoggerFactory.getLogger(LoginActivity.class);
    /**
     * Application object that supplies the API client and stores the login through saveLogin. It
     * is assigned in onCreate, so every request path depends on onCreate having run.
     */
    private PhotogrammApplication application;
    /**
     * A ProfileLoader used here for error and message dialogs and, after a plain OK login, to
     * start fetching the profile.
     */
    private ProfileLoader errorHandler;
    // UI references.
    private View progressView;
    /**
     * The ViewPager holding the sign-in and register tabs; showProgress swaps it with
     * progressView, and the contacts rationale Snackbar anchors to it.
     */
    private View pagerView;
    /**
     * Built lazily by getSignInClient and reused afterwards.
     */
    private GoogleSignInClient signInClient;

    /**
     * Shared end point for email, Google and Facebook logins. Status "OK" saves the token with the
     * given email, starts the profile fetch and opens StartupActivity. "GDPR" saves the token but
     * skips the fetch and opens ConsentActivity. Any other status shows the server's user message
     * and leaves this screen open. An HTTP error logs the error body and shows the generic
     * technical error.
     */
    private void handleLoginResponse(Response<Login2Response> response, final String email) {
        if (response.isSuccessful()) {

            Login2Response lr = response.body();
            String status = lr.getStatus();
            logger.debug("login returned status {}", status);

            // The spinner is hidden before branching, so the form reappears whichever status the
            // successful HTTP reply carries.
            showProgress(false);

            Intent intent = null;

            if ("OK".equals(status)) {
                // The second saveLogin argument is null on both saving paths, and email itself is
                // null for Facebook logins.
                application.saveLogin(lr.getAccessToken(), null, email);
                logger.debug("login successful");
                errorHandler.fetchProfile();
                intent = new Intent(LoginActivity.this, StartupActivity.class);
            } else if ("GDPR".equals(status)) {
                application.saveLogin(lr.getAccessToken(), null, email);
                logger.debug("login successful, needs declaration of consent");
                intent = new Intent(LoginActivity.this, ConsentActivity.class);
            } else {
                // some other reason
                errorHandler.showErrorMessage(getSupportFragmentManager(), lr.getUserMsg());
            }
            // finish() takes the login screen off the back stack, so Back from the next screen
            // does not return here.
            if (intent != null) {
                startActivity(intent);
                finish();
            }
        } else {
            // server request not successful
            String error;
            // Reading the error body can throw IOException; that only skips the log line, and the
            // technical error below is still shown.
            try {
                error = response.errorBody().string();
                logger.error("could not login user: {}", error);
            } catch (IOException e) {
                logger.info("could not get error", e);
            }

            showProgress(false);
            errorHandler.showTechnicalError(getSupportFragmentManager());
        }
    }


    /**
     * Sends the account's ID token to the backend; the token is requested for server_client_id in
     * getSignInClient. The account's email is passed on so a successful login stores it. Both
     * callers are reached after signInWithGoogle has shown the spinner, so only onFailure here has
     * to hide it.
     */
    private void loginWithGoogle(final GoogleSignInAccount account) {
        logger.info("displayName:    {}", account.getDisplayName());
        logger.info("email:          {}", account.getEmail());
        logger.info("account:        {}", account.getAccount());
        logger.info("familyName:     {}", account.getFamilyName());
        logger.info("givenName:      {}", account.getGivenName());
        logger.info("grantedScopes:  {}", account.getGrantedScopes());
        logger.info("id:             {}", account.getId());
        logger.info("idToken:        {}", account.getIdToken());
        logger.info("photoUrl:       {}", account.getPhotoUrl());
        logger.info("serverAuthCode: {}", account.getServerAuthCode());

        GoogleLoginRequest glr = new GoogleLoginRequest(account.getIdToken());
        application.getApi().loginWithGoogle(glr).enqueue(new retrofit2.Callback<Login2Response>() {
            @Override
            public void onResponse(retrofit2.Call<Login2Response> call, Response<Login2Response> response) {
                handleLoginResponse(response, account.getEmail());
            }

            @Override
            public void onFailure(retrofit2.Call<Login2Response> call, Throwable t) {
                // No server reply was obtained, so only the generic technical error is shown.
                logger.info("failure during google login", t);
                showProgress(false);
                errorHandler.showTechnicalError(getSupportFragmentManager());
            }
        });
    }

    /**
     * Unpacks the result of the Google sign-in screen. getResult throws ApiException when sign-in
     * failed, and that case ends with an error dialog instead of a backend call.
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            logger.info("google login successful, account = {}", account.getDisplayName());
            loginWithGoogle(account);
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            logger.warn("signInResult: failed code={}", e.getStatusCode());

            // The progress spinner shown by signInWithGoogle is hidden, so the form is back when the
            // dialog is shown on top of it.
            showProgress(false);
            // The exception message is handed to the dialog alongside the Google failure text.
            ErrorDialogFragment
                    .newInstance(
                            R.string.error,
                            R.string.dialog_google_login_failure,
                            new String[]{e.getMessage()}
                    )
                    .show(getSupportFragmentManager(), "googleproblems");
        }
    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both views switch to their final visibility at once and are then faded. For example,
            // show = true makes the pager GONE while fading to alpha 0, and the spinner VISIBLE
            // while fading to alpha 1.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            pagerView.setVisibility(show ? View.GONE : View.VISIBLE);
            pagerView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Reapplies the final visibility when the fade ends.
                    pagerView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            pagerView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }


    /**
     * Reuses ErrorDialogFragment for a success message, with the registered email as its argument;
     * the user stays on this screen.
     */
    private void showSignupSuccessDialog(String email) {
        logger.debug("show success dialog");
        ErrorDialogFragment.newInstance(
                R.string.title_dialog_signup_ok,
                R.string.dialog_signup_ok,
                new String[]{email}
        ).show(getSupportFragmentManager(), "success");
    }


    /**
     * Builds the Google client on first use and caches it in signInClient. The options ask for the
     * email and for an ID token issued for the server_client_id string resource, which is what
     * loginWithGoogle sends to the backend.
     */
    private GoogleSignInClient getSignInClient() {
        if (signInClient == null) {

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.server_client_id))
                    .requestEmail()
                    .build();

            signInClient = GoogleSignIn.getClient(this, gso);
        }
        return signInClient;
    }

    /**
     * Public hook for Facebook errors: shows the exception's localized message in a dialog and
     * leaves the progress state untouched.
     */
    public void showFacebookError(FacebookException error) {
        ErrorDialogFragment.newInstance(
                R.string.error,
                R.string.dialog_fbproblem,
                new String[]{error.getLocalizedMessage()}
        ).show(getSupportFragmentManager(), "fbproblems");
    }


    /**
     * Public entry point for a Facebook access token. It sends the token string to the backend and
     * hands the reply to handleLoginResponse with a null email, since no email is known on this
     * path.
     */
    public void loginWithFacebook(com.facebook.AccessToken token) {
        showProgress(true);

        logger.debug("Facebook login with token {}", token.getToken());

        FacebookLoginRequest req = new FacebookLoginRequest(token.getToken());
        application.getApi().loginWithFacebook(req).enqueue(new retrofit2.Callback<Login2Response>() {
            @Override
            public void onResponse(retrofit2.Call<Login2Response> call, Response<Login2Response> response) {
                handleLoginResponse(response, null);
            }

            @Override
            public void onFailure(retrofit2.Call<Login2Response> call, Throwable t) {
                logger.info("failure during facebook login", t);
                showProgress(false);
                errorHandler.showTechnicalError(getSupportFragmentManager());
            }
        });
    }


    /**
     * Public entry point for email sign-in; the same email goes to handleLoginResponse so a
     * successful login stores it with the token.
     */
    public void loginWithEmail(final String email, String password) {
        showProgress(true);

        LoginRequest lr = new LoginRequest();
        lr.setEmail(email);
        lr.setPassword(password);

        application.getApi().loginUser(lr).enqueue(new retrofit2.Callback<Login2Response>() {
            @Override
            public void onResponse(retrofit2.Call<Login2Response> call, Response<Login2Response> response) {
                handleLoginResponse(response, email);
            }

            @Override
            public void onFailure(retrofit2.Call<Login2Response> call, Throwable t) {
                logger.info("failure during user login", t);
                showProgress(false);
                errorHandler.showTechnicalError(getSupportFragmentManager());
            }
        });
    }


    /**
     * Sends a registration request built from the six given strings. An "OK" reply shows the
     * signup success dialog for the email without logging in, and another status shows the
     * server's user message. An HTTP error or a failed call shows the technical error. The spinner
     * is hidden in every outcome.
     */
    public void registerUser(final String fullName, final String nickName, String dob, final String email, String country, String password) {
        showProgress(true);

        RegisterUser2Request rr = new RegisterUser2Request();
        rr.setEmail(email);
        rr.setFullName(fullName);
        rr.setNickName(nickName);
        rr.setDob(dob);
        rr.setCountry(country);
        rr.setPassword(password);

        application.getApi().registerUser(rr).enqueue(new retrofit2.Callback<RegisterUser2Response>() {
            @Override
            public void onResponse(retrofit2.Call<RegisterUser2Response> call, Response<RegisterUser2Response> response) {
                if (response.isSuccessful()) {

                    String status = response.body().getStatus();
                    logger.debug("registration returned status {}", status);

                    showProgress(false);

                    if ("OK".equals(status)) {
                        showSignupSuccessDialog(email);
                    } else {
                        errorHandler.showErrorMessage(getSupportFragmentManager(), response.body().getUserMsg());
                    }

                } else {
                    // server request not successful
                    String error;
                    // As in handleLoginResponse, a failure to read the error body is only logged.
                    try {
                        error = response.errorBody().string();
                        logger.error("could not register user: {}", error);
                    } catch (IOException e) {
                        logger.info("could not get error", e);
                    }

                    showProgress(false);
                    errorHandler.showTechnicalError(getSupportFragmentManager());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<RegisterUser2Response> call, Throwable t) {
                logger.info("failure during register user", t);
                showProgress(false);
                errorHandler.showTechnicalError(getSupportFragmentManager());
            }
        });
    }

    /**
     * Only checks for an '@' anywhere: "a@b" passes, "ab" fails. Expects a non-null string.
     */
    public boolean isValidEmail(String email) {
        return email.contains("@");
    }

    /**
     * Requires at least six characters: "abcde" fails, "abcdef" passes. Expects a non-null string.
     */
    public boolean isValidPassword(String password) {
        return password.length() >= 6;
    }


    /**
     * Returns true when contacts can be read now, either because runtime permissions do not apply
     * below Android M or because the permission is already granted. Otherwise it starts a request,
     * through the rationale Snackbar when the system asks for one, and returns false. The answer
     * arrives in onRequestPermissionsResult with request code 0.
     */
    public boolean requestContactsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            // The indefinite Snackbar stays until the user taps OK, which then issues the same
            // request.
            Snackbar.make(pagerView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, v ->
                            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0)
                    )
                    .show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }


    /**
     * Shows the spinner, then reuses a Google account already signed in to this app without
     * showing the Google screen. Otherwise it launches the Google sign-in intent, whose result
     * returns through onActivityResult.
     */
    public void signInWithGoogle() {
        showProgress(true);

        signInClient = getSignInClient();

        GoogleSignInAccount lastAccount = GoogleSignIn.getLastSignedInAccount(this);
        if (lastAccount != null) {
            logger.info("already logged in as {}", lastAccount.getDisplayName());
            loginWithGoogle(lastAccount);
            logger.info("email: {}", lastAccount.getEmail());
        } else {
            // Request code 0 is the code onActivityResult checks for.
            startActivityForResult(
                    signInClient.getSignInIntent(),
                    0     // request code
            );
        }
    }


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only request code 0, the Google sign-in launched by signInWithGoogle, is handled here;
        // other codes go to the superclass.
        if (requestCode == 0) {
            logger.debug("google login result handled");
            handleGoogleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views and the pager are set up first, then the application and ProfileLoader fields that
        // every login and registration method relies on.
        super.onCreate(savedInstanceState);

        // Set up the login form.
        setContentView(R.layout.activity_login);

        // SectionsPagerAdapter serves up the fragments for the sections.
        FragmentPagerAdapter sectionsPagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            // Titles and fragments share indexes: position 0 is sign-in, position 1 is register,
            // and getCount returns 2. Both fragments are created once with the adapter and
            // returned again on every getItem call.
            private final String[] titles = {
                    getString(R.string.tab_sign_in),
                    getString(R.string.tab_register)
            };
            private final Fragment[] fragments = {
                    LoginFragment.newInstance(),
                    RegisterFragment.newInstance()
            };

            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        };

        // Set up the ViewPager with the sections adapter.
        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        pager.setAdapter(sectionsPagerAdapter);
        // Kept as a plain View for showProgress and as the Snackbar anchor.
        pagerView = pager;

        progressView = findViewById(R.id.login_progress);

        application = PhotogrammApplication.get(this);
        errorHandler = new ProfileLoader(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request code 0 matches the contacts request in requestContactsPermission.
        if (requestCode == 0) {
            if (grantResults.length == 1) {
                int res = grantResults[0];
            }
        }
    }
}
