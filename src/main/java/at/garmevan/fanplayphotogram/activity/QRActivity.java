/*
 * Receives a VIEW link carrying an invite code in its query and forwards the code, then finishes
 * without showing anything itself.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import at.garmevan.fanplayphotogram.PhotogrammApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QRActivity extends AppCompatActivity {

    private static final Logger logger = LoggerFactory.getLogger(QRActivity.class);
    private PhotogrammApplication application;

    /**
     * Logged-in users go straight to EventCheckinActivity with the code as "event_code". Otherwise
     * the code is kept in the application through setMessageText and StartupActivity opens.
     */
    private void handleInviteCode(String inviteCode) {
        logger.debug("invitation code {}", inviteCode);

        if (application.isLoggedIn()) {
            Intent intent = new Intent(this, EventCheckinActivity.class);
            intent.putExtra("event_code", inviteCode);
            startActivity(intent);

        } else {
            application.setMessageText(inviteCode);
            startActivity(new Intent(this, StartupActivity.class));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        application = PhotogrammApplication.get(this);

        Intent intent = getIntent();
        logger.debug("QR activity called, intent={}", intent);

        String action = intent.getAction();
        Uri data = intent.getData();

        if (Intent.ACTION_VIEW.equals(action)) {

            if (data != null) {
                String query = data.getQuery();

                // Only a query starting with "code=" counts. substring(5) drops that prefix, so
                // "code=ABC" yields "ABC" and "code=ABC&x=1" yields "ABC&x=1".
                if (query != null && query.startsWith("code=")) {
                    handleInviteCode(query.substring(5));
                }
            }
        }

        // Runs on every path, including links that are not VIEW or carry no code.
        finish();
    }
}
