/*
 * Obtains Glide's request manager for a support Fragment or FragmentActivity and casts it to
 * ImageRequestManager, which throws ClassCastException if Glide returned another type.
 */
package at.garmevan.fanplayphotogram;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bumptech.glide.Glide;

public final class GlideHelper {
    public static ImageRequestManager withFragment(Fragment fragment) {
        return (ImageRequestManager) Glide.with(fragment);
    }

    public static ImageRequestManager withActivity(FragmentActivity activity) {
        return (ImageRequestManager) Glide.with(activity);
    }
}
