/*
 * Checks the user into an event using the code from the intent extra event_code. A loading
 * fragment fills the screen while the request runs, and the server's status then picks the next
 * step. OK records the check-in and goes to StartupActivity, and GDPR swaps in a consent fragment
 * for the event. FAIL, an unknown status or any transport error shows a message inside the loading
 * fragment.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.PhotogrammApplication;
import at.garmevan.fanplayphotogram.api.ApiService;
import at.garmevan.fanplayphotogram.model.EventCheckinRequest;
import at.garmevan.fanplayphotogram.model.EventCheckinResponse;
import at.garmevan.fanplayphotogram.model.EventItem;

import retrofit2.Callback;
import retrofit2.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventCheckinActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(EventCheckinActivity.class);

    private PhotogrammApplication application;

    /**
     * checkinFragment is created in onCreate and has to exist before showError runs. eventFragment
     * is set only on a GDPR status.
     */
    private LoadingFragment checkinFragment;
    private EventConsentFragment eventFragment;

    private void showEventFragment(EventItem event) {
        eventFragment = EventConsentFragment.newInstance(event);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, eventFragment);
        // The callback can arrive after the activity has saved its state. commitAllowingStateLoss
        // avoids the IllegalStateException a plain commit throws then, at the cost that this
        // change may be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Errors are shown inside the loading fragment put in place in onCreate.
     */
    private void showError(String error) {
        checkinFragment.showError(error);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eventcheckin);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        application = PhotogrammApplication.get(this);

        checkinFragment = LoadingFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content, checkinFragment);
        transaction.commit();
    }

    /**
     * The request is sent from onStart, so it is sent again each time the activity becomes
     * visible, for example after returning from another app.
     */
    @Override
    protected void onStart() {
        super.onStart();

        String code = getIntent().getStringExtra("event_code");
        if (code == null) {
            logger.error("event details called without event code");
        }

        ApiService api = application.getApi();
        api.checkIn(new EventCheckinRequest(code))
                .enqueue(new Callback<EventCheckinResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<EventCheckinResponse> call, Response<EventCheckinResponse> response) {
                        if (response.isSuccessful()) {
                            EventCheckinResponse body = response.body();

                            // Status strings are matched exactly and are case-sensitive. An
                            // unknown status is logged and treated as a technical problem.
                            switch (body.getStatus()) {
                                case "OK":
                                    EventItem event = body.getEvent();
                                    application.recordCheckin(event);

                                    Intent intent = new Intent(EventCheckinActivity.this,
                                            StartupActivity.class);
                                    startActivity(intent);
                                    // Finishing takes the check-in screen off the back stack once
                                    // StartupActivity has been started.
                                    finish();
                                    break;
                                case "GDPR":
                                    showEventFragment(body.getEvent());
                                    break;
                                case "FAIL":
                                    logger.debug("event checkin failed");
                                    showError(body.getUserMsg());
                                    break;
                                default:
                                    logger.error("unknown status code {}", body.getStatus());
                                    showError(getString(R.string.error_techproblem));
                            }
                        } else {
                            // Only the status code and the error body object are logged, and the
                            // body text is not read.
                            logger.warn("code {}, msg: {}", response.code(), response.errorBody());
                            showError(getString(R.string.error_techproblem));
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<EventCheckinResponse> call, Throwable t) {
                        // Transport failures, such as no connection or a body that cannot be
                        // parsed, get the technical-problem message.
                        logger.info("failure to process event checkin", t);
                        showError(getString(R.string.error_techproblem));
                    }
                });
    }
}
