/*
 * Forwards each refreshed Firebase instance ID token to
 * PhotogrammApplication.updateMessagingToken. That method sends it to the server once the app is
 * registered and otherwise keeps it pending.
 */
package at.garmevan.fanplayphotogram;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyFirebaseInstIDService extends FirebaseInstanceIdService {

    private static Logger logger = LoggerFactory.getLogger(MyFirebaseInstIDService.class);

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        logger.info("refreshed token: {}", refreshedToken);
        PhotogrammApplication.get(this).updateMessagingToken(refreshedToken);
    }

}
