/*
 * Runs the account registration form. It collects full name, nickname, email, date of birth,
 * country and password, validates them, and hands the normalised values to the hosting
 * LoginActivity's registerUser. Date of birth and country are chosen through pickers that open on
 * focus or tap and write text back into their fields, and register and parseDateOfBirth later read
 * that text. The country field starts with the device locale's region, email suggestions come from
 * EmailLoaderCallbacks when the host grants contacts permission, and a button opens the consent
 * text. onAttach stores the host and onDetach clears it.
 */
package at.garmevan.fanplayphotogram.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterFragment extends Fragment {

    private static final Logger LOG = LoggerFactory.getLogger(RegisterFragment.class);

    private PhotogrammApplication app;

    private LoginActivity loginActivity;

    private EditText nickNameField;
    private EditText fullNameField;
    private EditText dobField;
    private EditText countryField;
    private EditText passwordField;

    private AutoCompleteTextView emailField;
    private CheckBox consentBox;

    public RegisterFragment() {
    }

    /**
     * Opens a date picker seeded from the current field text. When that text is empty or cannot be
     * parsed, it uses year 2000, month index 0 and day 1.
     */
    private void showDatePicker() {
        // DatePicker months start at 0, hence the +1: year Y, monthOfYear 4 and day 7 are written
        // as Y-05-07, the yyyy-MM-dd shape that parseDateOfBirth reads.
        DatePickerDialog.OnDateSetListener listener = (view, year, monthOfYear, dayOfMonth) ->
                dobField.setText(String.format(Locale.US, "%d-%02d-%02d", year, monthOfYear + 1, dayOfMonth));

        int year;
        int month;
        int day;

        GregorianCalendar date = parseDateOfBirth();
        if (date == null) {
            year = 2000;
            month = 0;
            day = 1;
        } else {
            year = date.get(Calendar.YEAR);
            month = date.get(Calendar.MONTH);
            day = date.get(Calendar.DAY_OF_MONTH);
        }

        new DatePickerDialog(getContext(), listener, year, month, day).show();
    }

    /**
     * Writes the chosen country's code into the field; register later requires exactly two
     * characters and lowercases them.
     */
    private void showCountryPicker() {
        new com.countrypicker.CountryPicker.Builder().with(getContext())
                .listener(country -> countryField.setText(country.getCode()))
                .build().showDialog(getFragmentManager());
    }

    private void showConsent() {
        Intent consent = new Intent(getContext(), ShowConsentActivity.class);
        startActivity(consent);
    }

    /**
     * Returns early without contacts permission. Loader id 0 is scoped to this fragment's loader
     * manager, and an existing loader with that id is reused.
     */
    private void loadEmailSuggestions() {
        if (!loginActivity.requestContactsPermission()) {
            LOG.debug("no permission to request contacts");
            return;
        }
        getLoaderManager().initLoader(0, null,
                new EmailLoaderCallbacks(getActivity(), this::showEmailSuggestions));
    }

    /**
     * Checks run in this order: consent, password, date of birth, country, email, then full name.
     * Each failure sets an error and overwrites focusView, so the last failing check wins focus; a
     * blank full name, for example, takes focus over a bad password.
     */
    private void register() {
        String fullName = fullNameField.getText().toString();
        String nickName = nickNameField.getText().toString();
        String email = emailField.getText().toString();
        String dob = dobField.getText().toString();
        String country = countryField.getText().toString();
        String password = passwordField.getText().toString();

        LOG.debug("try to register user {}", fullName);

        // Reset errors.
        fullNameField.setError(null);
        nickNameField.setError(null);
        emailField.setError(null);
        dobField.setError(null);
        countryField.setError(null);
        passwordField.setError(null);
        consentBox.setError(null);

        boolean cancel = false;
        View focusView = null;

        GregorianCalendar birthday = null;

        if (!consentBox.isChecked()) {
            consentBox.setError(getString(R.string.error_consent_required));
            focusView = consentBox;
            cancel = true;
        }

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

        // Check for a valid date of birth.
        if (TextUtils.isEmpty(dob)) {
            dobField.setError(getString(R.string.error_field_required));
            focusView = dobField;
            cancel = true;
        } else {
            // With the current year taken as Y, accepted birth years run from Y-100 through Y-1.
            // Y-101 and Y itself are rejected, as is any text parseDateOfBirth cannot read.
            birthday = parseDateOfBirth();
            Calendar now = new GregorianCalendar();
            if (birthday == null ||
                    birthday.get(Calendar.YEAR) < now.get(Calendar.YEAR) - 100 ||
                    birthday.get(Calendar.YEAR) >= now.get(Calendar.YEAR)) {
                dobField.setError(getString(R.string.error_invalid_date));
                focusView = dobField;
                cancel = true;
            }
        }

        // Check for a valid two-letter country code.
        if (TextUtils.isEmpty(country)) {
            countryField.setError(getString(R.string.error_field_required));
            focusView = countryField;
            cancel = true;
        } else if (country.length() != 2) {
            countryField.setError(getString(R.string.error_invalid_country));
            focusView = countryField;
            cancel = true;
        } else {
            country = country.toLowerCase(Locale.US);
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

        // Check for a valid name
        if (TextUtils.isEmpty(fullName)) {
            fullNameField.setError(getString(R.string.error_field_required));
            focusView = fullNameField;
            cancel = true;
        }

        // An empty nickname falls back to the full name. This happens even when validation fails,
        // but the value is only used on success.
        if (TextUtils.isEmpty(nickName)) {
            nickName = fullName;
        }

        if (cancel) {
            // There was an error; don't attempt to do something and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // birthday is non-null here, because a null or out-of-range birthday sets cancel.
            // Calendar.MONTH starts at 0, so +1 restores the month number, and %04d pads any year
            // below 1000 to four digits.
            loginActivity.registerUser(fullName, nickName, String.format(Locale.US, "%04d-%02d-%02d",
                    birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DAY_OF_MONTH)),
                    email, country, password);
        }
    }

    /**
     * Add emails to autocomplete suggestions.
     */
    private void showEmailSuggestions(List<String> emails) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, emails);
        emailField.setAdapter(adapter);
    }

    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
        return fragment;
    }

    /**
     * Returns null for empty text or a ParseException; otherwise it returns a calendar in the
     * default time zone set to midnight of the parsed day. The format uses the default locale and
     * SimpleDateFormat's lenient default, so an out-of-range part rolls over: month 13 of year Y
     * yields January of Y+1.
     */
    private GregorianCalendar parseDateOfBirth() {
        String dateString = dobField.getText().toString();
        if (TextUtils.isEmpty(dateString)) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        Date date;
        try {
            date = format.parse(dateString);
        } catch (ParseException e) {
            return null;
        }

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * Reads the primary locale's region, using the locale list on Android N and later and the
     * single configuration locale before that. The result is uppercased, and it is empty when the
     * locale has no region, which register then reports as a required field.
     */
    private String getDeviceCountry() {

        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }
        return locale.getCountry().toUpperCase(Locale.US);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_register, container, false);

        // Set up the registration form.
        fullNameField = (EditText) view.findViewById(R.id.full_name);
        nickNameField = (EditText) view.findViewById(R.id.nick_name);
        emailField = (AutoCompleteTextView) view.findViewById(R.id.email);

        countryField = (EditText) view.findViewById(R.id.country);
        // Prefills the device region; the picker can overwrite it, and register lowercases
        // whatever ends up here.
        countryField.setText(getDeviceCountry());
        // This uses the same focus-plus-click pattern as the date field below, so the picker also
        // reopens on a tap while the field keeps focus.
        countryField.setOnFocusChangeListener((editText, hasFocus) -> {
            if (hasFocus) {
                showCountryPicker();
            }
        });
        countryField.setOnClickListener(editText -> showCountryPicker());

        dobField = (EditText) view.findViewById(R.id.dob);
        // The picker opens on focus gain, and again on a tap while the field still has focus.
        dobField.setOnFocusChangeListener((editText, hasFocus) -> {
            if (hasFocus) {
                showDatePicker();
            }
        });
        dobField.setOnClickListener(editText -> showDatePicker());

        // Only emailField is needed by the suggestion callback, and it is already assigned at this
        // point.
        loadEmailSuggestions();

        passwordField = (EditText) view.findViewById(R.id.password);

        consentBox = (CheckBox) view.findViewById(R.id.consent_box);
        view.findViewById(R.id.view_consent_btn).setOnClickListener(v -> showConsent());

        view.findViewById(R.id.register_button).setOnClickListener(v -> {
            register();
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host must be a LoginActivity, since validation, permission checks and registration
        // all go through it.
        loginActivity = (LoginActivity) context;
        app = PhotogrammApplication.get(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loginActivity = null;
    }
}
