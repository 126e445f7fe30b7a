package com.vellevia.android.base;

import android.util.Log;

/**
 * The app's usage events, written to the log.
 */
public class Statistics {

    private static final String TAG = "Statistics";

    public enum SIGNUP_CUSTOM_STEP {
        CONFIRMATION_SHOWN, CONFIRMATION_YES, CONFIRMATION_NO, INVALID_PROFILE, COMPLETED
    }

    public static void onProfileShow() {
        Log.i(TAG, "profile shown");
    }

    public static void onSignupCustom(SIGNUP_CUSTOM_STEP step) {
        Log.i(TAG, "signup custom: " + step);
    }
}
