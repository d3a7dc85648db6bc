/*
 * Collects the user's country and date of birth as a consent step and sends them to the server.
 * The country is pre-filled from the device locale, and both fields open picker dialogs, with the
 * date picker reading back what the field already holds. Accepting validates both fields and posts
 * a ConsentRequest. On an OK status it stores the returned access token, fetches the profile and
 * moves on to StartupActivity, while declining logs out and closes the screen.
 */
package at.garmevan.fanplayphotogram.activity;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.ProfileLoader;
import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.ConsentRequest;
import at.garmevan.fanplayphotogram.model.Login2Response;

import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsentActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(ConsentActivity.class);

    private PhotogrammApplication application;
    private ProfileLoader loginHelper;

    private EditText countryField;
    private EditText dobField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = PhotogrammApplication.get(this);
        loginHelper = new ProfileLoader(this);

        setContentView(R.layout.activity_consent);

        WebView webView = findViewById(R.id.webview);
        webView.loadUrl("file:///android_asset/" + getString(R.string.consent_doc));

        countryField = findViewById(R.id.country);
        countryField.setText(getDefaultCountry());
        // The picker opens on focus, and on a tap while the field has focus. It therefore also
        // opens when focus arrives by keyboard or from the validation's requestFocus call.
        countryField.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                showCountryPicker();
            }
        });
        countryField.setOnClickListener(view -> showCountryPicker());

        dobField = findViewById(R.id.dob);
        dobField.setOnFocusChangeListener((view, focused) -> {
            if (focused) {
                showDatePicker();
            }
        });
        dobField.setOnClickListener(view -> showDatePicker());

        findViewById(R.id.accept_button).setOnClickListener(v -> {
            logger.debug("accept data usage");
            submitConsent();
        });

        // Declining calls logout and finishes this screen, and nothing is sent to the consent
        // endpoint.
        findViewById(R.id.decline_button).setOnClickListener(v -> {
            logger.debug("decline data usage");
            application.logout();
            finish();
        });
    }

    /**
     * Reads the field back as a calendar for the date picker. Returns null when the field is empty
     * or does not parse as yyyy-MM-dd, and showDatePicker then falls back to its default date.
     */
    private GregorianCalendar parseDateOfBirth() {
        String dobInput = dobField.getText().toString();
        if (TextUtils.isEmpty(dobInput)) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date dob;
        try {
            dob = formatter.parse(dobInput);
        } catch (ParseException e) {
            return null;
        }

        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTime(dob);

        return calendar;
    }

    /**
     * From Android N the locales are a list, so its first entry is used; older versions have a
     * single locale field. Upper-casing with Locale.US keeps the device language from changing the
     * result, so at becomes AT. A locale with no country gives an empty string, which
     * submitConsent reports as required.
     */
    private String getDefaultCountry() {
        Locale locale;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = getResources().getConfiguration().locale;
        }

        return locale.getCountry().toUpperCase(Locale.US);
    }

    private void showDatePicker() {
        DatePickerDialog.OnDateSetListener dobListener = (view1, year, month, day) -> {
            // DatePickerDialog months start at 0, so one is added. Choosing 5 March 2001 arrives
            // as month 2 and is written as 2001-03-05, the same pattern parseDateOfBirth reads.
            String date = String.format(Locale.US, "%d-%02d-%02d", year, month + 1, day);
            dobField.setText(date);
        };

        int year;
        int month;
        int day;

        GregorianCalendar dob = parseDateOfBirth();
        if (dob == null) {
            // use default if dob is not yet set
            year = 2000;
            month = 0;
            day = 1;
        } else {
            // Calendar.MONTH is also 0-based, so a stored 2001-03-05 reopens the picker on month 2
            // without any adjustment.
            year = dob.get(Calendar.YEAR);
            month = dob.get(Calendar.MONTH);
            day = dob.get(Calendar.DAY_OF_MONTH);
        }

        DatePickerDialog datePicker = new DatePickerDialog(this, dobListener, year, month, day);
        datePicker.show();
    }

    private void showCountryPicker() {
        com.countrypicker.CountryPicker.Builder picker = new com.countrypicker.CountryPicker.Builder().with(this)
                .listener(country -> {
                    // Only the country code is written, which submitConsent expects to be exactly
                    // two characters long.
                    countryField.setText(country.getCode());
                });
        picker.build().showDialog(getSupportFragmentManager());
    }

    private void submitConsent() {
        String dob = dobField.getText().toString();
        String country = countryField.getText().toString();

        // reset errors
        dobField.setError(null);
        countryField.setError(null);

        // The field checked last wins the focus. The date check runs after the country check, so
        // with both fields invalid the date field gets focus, while both still show their error.
        View focusView = null;

        // validate country
        if (TextUtils.isEmpty(country)) {
            countryField.setError(getString(R.string.error_field_required));
            focusView = countryField;
        } else if (country.length() != 2) {
            countryField.setError(getString(R.string.error_invalid_country));
            focusView = countryField;
        }

        // validate date of birth
        if (TextUtils.isEmpty(dob)) {
            dobField.setError(getString(R.string.error_field_required));
            focusView = dobField;
        }

        // When focus moves to a field here, that field's focus listener opens its picker.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        ConsentRequest request = new ConsentRequest();
        request.setCountry(country);
        request.setDob(dob);

        ApiService apiService = application.getApi();
        apiService.submitConsent(request).enqueue(new Callback<Login2Response>() {
            @Override
            public void onResponse(retrofit2.Call<Login2Response> call, Response<Login2Response> response) {
                // A 2xx response can still refuse the request. Only status OK counts as accepted,
                // and any other status shows the server's user message.
                if (response.isSuccessful()) {
                    Login2Response body = response.body();
                    String status = body.getStatus();

                    logger.debug("login returned status {}", status);

                    if ("OK".equals(status)) {
                        application.saveLogin(body.getAccessToken(), null, null);
                        logger.debug("login successful");

                        // The profile is requested before StartupActivity starts, and finish
                        // removes this screen so Back does not return to the form.
                        loginHelper.fetchProfile();

                        Intent i = new Intent(ConsentActivity.this, StartupActivity.class);
                        startActivity(i);
                        finish();
                    } else {
                        loginHelper.showErrorMessage(getSupportFragmentManager(), body.getUserMsg());
                    }
                } else {
                    // The error body is read only for the log. Reading it may throw IOException,
                    // which is logged and still leads to the technical error dialog.
                    try {
                        logger.error("could not login user: {}", response.errorBody().string());
                    } catch (IOException e) {
                        logger.info("could not get error", e);
                    }
                    loginHelper.showTechnicalError(getSupportFragmentManager());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<Login2Response> call, Throwable throwable) {
                // Network and conversion failures end in the same technical error dialog as an
                // error status.
                loginHelper.showTechnicalError(getSupportFragmentManager());
            }
        });
    }
}
