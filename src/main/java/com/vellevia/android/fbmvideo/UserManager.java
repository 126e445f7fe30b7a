package com.vellevia.android.fbmvideo;

import android.content.Context;

import com.vellevia.android.base.tools.VelleviaSharedPreferences;

public class UserManager {

    /** True when a user has signed in on this device. */
    public static boolean isLoggedIn(Context context) {
        return VelleviaSharedPreferences.isSignedIn(context);
    }
}
