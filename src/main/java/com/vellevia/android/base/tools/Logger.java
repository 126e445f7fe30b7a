package com.vellevia.android.base.tools;

import android.util.Log;

/**
 * The app's logger; LOG is fixed for the build.
 */
public class Logger {

    public static final boolean LOG = false;

    public static void Log(Class<?> c, Object... parts) {
        com.vellevia.android.sdk.Logger.Log(c, parts);
    }

    public static void report(Class<?> c, String method, Exception e) {
        Log.e(c.getSimpleName(), method, e);
    }
}
