/*
 * Turns a tap on a bottom navigation item into a launch of the matching screen. The context passed
 * in is used both to start the activity and to tell which screen is already showing.
 */
package at.garmevan.fanplayphotogram.activity;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.view.MenuItem;

import at.garmevan.fanplaypg2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BottomNavListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    private static final Logger logger = LoggerFactory.getLogger(BottomNavListener.class);

    private Context context;

    public BottomNavListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {

        Intent intent;

        // The photo item has no check for the current screen, so each tap starts TakePhotoActivity
        // again.
        if (menuItem.getItemId() == R.id.nav_photo) {
            logger.debug("nav to photo");
            intent = new Intent(context, TakePhotoActivity.class);
        }
        else if (menuItem.getItemId() == R.id.nav_vote) {
            logger.debug("nav to vote");
            // Returning true without starting anything keeps the item shown as selected and does
            // not relaunch the screen the user is already on.
            if (context instanceof VotingActivity) {
                return true;
            }
            intent = new Intent(context, VotingActivity.class);
        }
        else if (menuItem.getItemId() == R.id.nav_gallery) {
            logger.debug("nav to gallery");
            if (context instanceof GalleryActivity) {
                return true;
            }
            intent = new Intent(context, GalleryActivity.class);
        }
        else if (menuItem.getItemId() == R.id.nav_message) {
            logger.debug("nav to messages");
            if (context instanceof MessagesActivity) {
                return true;
            }
            intent = new Intent(context, MessagesActivity.class);
        }
        else {
            // Returning false tells the navigation view not to mark the unknown item as selected.
            logger.error("unknown nav item {}", menuItem.getItemId());
            return false;
        }


        // If the target activity is already in the task, the activities above it are closed rather
        // than stacking another copy on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        return true;
    }
}
