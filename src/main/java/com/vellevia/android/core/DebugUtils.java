package com.vellevia.android.core;

import com.vellevia.android.BuildConfig;

/**
 * States that must never happen: they stop a debug build and are passed over in a release.
 */
public class DebugUtils {

    public static void throwIllegalStateInCaseOfDebug(String message) {
        if (BuildConfig.DEBUG) {
            throw new IllegalStateException(message);
        }
    }

    public static void throwIllegalStateInCaseOfDebug(Exception e) {
        if (BuildConfig.DEBUG) {
            throw new IllegalStateException(e);
        }
    }
}
