package com.vellevia.android.exceptions;

import android.util.Log;

/**
 * Reports the errors of a release build to the log.
 */
public class BugHandler {

    private static final String TAG = "BugHandler";

    public static void sendException(Exception e) {
        Log.e(TAG, "unexpected", e);
    }

    public static void sendExceptionMessage(String title, String message, Exception e) {
        Log.e(TAG, title + ": " + message, e);
    }
}
