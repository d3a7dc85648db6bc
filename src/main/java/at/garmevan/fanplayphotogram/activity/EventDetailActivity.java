/*
 * Shows the details of an event passed as the parcelable extra named event. If the event has
 * details, an EventDetailFragment fills the content area, and otherwise a NoDetailsFragment does.
 */
package at.garmevan.fanplayphotogram.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import at.garmevan.fanplaypg2.R;
import at.garmevan.fanplayphotogram.model.EventItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventDetailActivity extends AppCompatActivity {
    private static final Logger logger = LoggerFactory.getLogger(EventDetailActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eventdetail);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EventItem event = getIntent().getParcelableExtra("event");
        logger.debug("starting with event {} - {}", event.getId(), event.getName());

        // Runs only on a fresh start. After recreation the fragment manager restores the earlier
        // fragment, and adding another here would stack a second one in the same container.
        if (savedInstanceState == null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            Fragment content;

            // The choice rests only on getDetails being non-null.
            if (event.getDetails() != null) {
                logger.debug("open details from {}", event.getDetails());
                content = EventDetailFragment.newInstance(event);
            } else {
                logger.debug("no event details available");
                content = NoDetailsFragment.newInstance();
            }

            transaction.add(R.id.content, content);
            transaction.commit();
        }
    }
}
