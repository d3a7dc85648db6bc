package at.garmevan.fanplayphotogram;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Up navigation as Android's activity manager does it and Robolectric leaves out (there
 * Activity.navigateUpTo does nothing): the screen finishes and its parent comes to the front, on
 * top of the task cleared down to it.
 */
@Implements(Activity.class)
public class ShadowNavigateUp extends ShadowActivity {

    @RealObject
    private Activity activity;

    @Implementation
    protected boolean navigateUpTo(Intent upIntent) {
        activity.startActivity(new Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        activity.finish();
        return true;
    }
}
