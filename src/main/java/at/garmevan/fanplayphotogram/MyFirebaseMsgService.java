package at.garmevan.fanplayphotogram;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import at.garmevan.fanplaypg2.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shows a notification for FCM messages that carry a notification payload. Data messages are only
 * logged.
 */
public class MyFirebaseMsgService extends FirebaseMessagingService {

    private static final Logger logger = LoggerFactory.getLogger(MyFirebaseMsgService.class);

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received.
     */
    private void sendNotification(RemoteMessage.Notification notification) {
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.channel_id))
                        .a(R.drawable.ic_fanplay_notification)
                        .c(getResources().getColor(R.color.colorAccent))
                        .a((CharSequence) notification.a())
                        .b(notification.b())
                        .b(0);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.a(this);

        // Always uses id 0, so each new message replaces the notification that is currently shown.
        notificationManager.notify(/* ID of notification */0, notificationBuilder.a());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Data payloads take precedence. A message that has both data and a notification is only
        // logged and never shown.
        if (remoteMessage.a().size() > 0) {
            logger.a("received a data message: {}", remoteMessage.a());
        } else if (remoteMessage.c() != null) {
            logger.a("received a notification message");
            sendNotification(remoteMessage.c());
        } else {
            logger.a("received a message of type {}", remoteMessage.b());
        }
    }

}
