/*
 * Handles incoming Firebase messages. A message with a data payload is only logged, one with just
 * a notification payload is shown as a local notification, and anything else is logged with its
 * type. Notifications are posted on the channel whose id PhotogrammApplication creates at startup.
 */
package at.garmevan.fanplayphotogram;

import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import at.garmevan.fanplaypg2.R;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseMsgService extends FirebaseMessagingService {

    private static final Logger logger = LoggerFactory.getLogger(MyFirebaseMsgService.class);

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification received.
     */
    private void sendNotification(RemoteMessage.Notification notification) {
        // Title and body are copied from the FCM notification, and the accent color tints the
        // small icon.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, getString(R.string.channel_id))
                        .setSmallIcon(R.drawable.ic_fanplay_notification)
                        .setColor(getResources().getColor(R.color.colorAccent))
                        .setContentTitle(notification.getTitle())
                        .setContentText(notification.getBody())
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager =
                NotificationManagerCompat.from(this);

        // The fixed id 0 makes each new notification replace the one still showing instead of
        // adding another.
        notificationManager.notify(/* ID of notification */0, notificationBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Checked first, so a message carrying both data and a notification is treated as data and
        // shows nothing.
        if (remoteMessage.getData().size() > 0) {
            logger.debug("received a data message: {}", remoteMessage.getData());
        } else if (remoteMessage.getNotification() != null) {
            logger.debug("received a notification message");
            sendNotification(remoteMessage.getNotification());
        } else {
            logger.debug("received a message of type {}", remoteMessage.getMessageType());
        }
    }

}
