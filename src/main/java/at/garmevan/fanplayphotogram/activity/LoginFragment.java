/*
 * Drives the sign-in screen. It validates an email and password locally before passing them to the
 * hosting LoginActivity, wires a Google button and a Facebook LoginButton, suggests emails from
 * the device profile, and opens a password reset page. onAttach stores the host, and every handler
 * uses it for the actual login, validation and permission checks; onDetach clears it. onCreateView
 * also creates the Facebook callback manager that onActivityResult feeds results into.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A login screen that offers login via email/password, Google and Facebook.
 */
public class LoginFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(LoginFragment.class);

    private PhotogrammApplication app;

    private LoginActivity loginActivity;

    private AutoCompleteTextView emailField;
    private EditText passwordField;

    /**
     * Created in onCreateView and consulted in onActivityResult; it routes Facebook login results
     * to the callback registered alongside it.
     */
    private CallbackManager callbackManager;

    public LoginFragment() {
    }

    /**
     * Reads both fields, clears old errors, then validates the password before the email. Each
     * failure sets an error and records the field to focus, and because the email is checked last
     * it takes focus when both fail. The host's loginWithEmail runs only when both pass.
     */
    private void attemptLogin() {

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();

        LOG.debug("try to login user {}", email);

        // Reset errors.
        emailField.setError(null);
        passwordField.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!loginActivity.isValidPassword(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!loginActivity.isValidEmail(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        // focusView is non-null whenever cancel is true, since every branch that sets cancel also
        // sets focusView.
        if (cancel) {
            // There was an error; don't attempt to do something and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            loginActivity.loginWithEmail(email, password);
        }
    }

    /**
     * Opens the reset URL supplied by the application in whichever app handles ACTION_VIEW for it.
     */
    private void sendPasswordReset() {
        LOG.debug("PW reset requested");
        Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(app.getPasswordResetUrl()));
        startActivity(openUrl);
    }

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    /**
     * Add emails to autocomplete suggestions.
     */
    private void showEmailSuggestions(List<String> emails) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, emails);
        emailField.setAdapter(adapter);
    }

    /**
     * Skips suggestions when the host reports no contacts permission. Loader id 0 belongs to this
     * fragment's loader manager, and an existing loader with that id is reused rather than
     * starting a new query.
     */
    private void loadEmailSuggestions() {
        if (!loginActivity.requestContactsPermission()) {
            LOG.debug("no permission to request contacts");
            return;
        }
        getLoaderManager().initLoader(0, null,
                new EmailLoaderCallbacks(getActivity(), this::showEmailSuggestions));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        LOG.debug("onCreateView called");

        View view = inflater.inflate(R.layout.fragment_sign_in, container, false);

        View signInButton = view.findViewById(R.id.google_sign_in_button);
        signInButton.setOnClickListener(v -> loginActivity.signInWithGoogle());

        LoginButton loginButton = (LoginButton) view.findViewById(R.id.fb_sign_in_button);

        // The email read permission is requested with the Facebook login. setFragment makes the
        // button start login from this fragment, so its result arrives in this fragment's
        // onActivityResult.
        loginButton.setReadPermissions("email");
        loginButton.setFragment(this);
        // Callback registration
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // On success the access token goes to the host. A cancellation is only
                        // logged, while an error is logged and then shown by the host.
                        loginActivity.loginWithFacebook(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                        LOG.debug("fb login cancelled");
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        LOG.info("fb login error", exception);
                        loginActivity.showFacebookError(exception);
                    }
                }
        );

        // Set up the login form.
        emailField = (AutoCompleteTextView) view.findViewById(R.id.email);
        // The suggestion callback sets its adapter on emailField, which is assigned just above.
        loadEmailSuggestions();

        passwordField = (EditText) view.findViewById(R.id.password);
        passwordField.setOnEditorActionListener((textView, id, keyEvent) -> {
            // IME_ACTION_DONE covers the keyboard's done key and IME_NULL the enter key. Returning
            // true consumes the event so nothing else acts on it.
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin();
                return true;
            }
            return false;
        });

        view.findViewById(R.id.email_sign_in_button).setOnClickListener(v -> {
            attemptLogin();
        });

        view.findViewById(R.id.pw_reset).setOnClickListener(v -> {
            sendPasswordReset();
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The callback manager returns true when the result belongs to a Facebook login; any other
        // result falls through to the default handling.
        if (callbackManager.onActivityResult(requestCode, resultCode, data)) {
            LOG.debug("facebook login result handled");
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LOG.debug("onAttach called");

        // The host must be a LoginActivity; any other activity makes this cast throw
        // ClassCastException.
        loginActivity = (LoginActivity) context;
        app = PhotogrammApplication.get(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginActivity = null;
    }

    /**
     * Columns read from the profile contact for email suggestions.
     */
    public interface EmailQuery {
        /**
         * EmailLoaderCallbacks reads index 0, so ADDRESS must stay first; IS_PRIMARY is the column
         * the loader sorts on.
         */
        String[] PROJECTION = new String[]{
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };
    }
}
