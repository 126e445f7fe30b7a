/*
 * Reads the activity's current orientation from its resource configuration.
 */
package com.vellevia.android.fbmvideo.utils;

import android.app.Activity;

public class AppUtils {

    /** One of Configuration.ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE. */
    public static int getScreenOrientation(Activity activity) {
        // Reflects the configuration at call time, so it changes after a rotation.
        return activity.getResources().getConfiguration().orientation;
    }
}
