package com.vellevia.android.sdk;

import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Logger of the SDK, switched on and off at run time through LOG.
 */
public class Logger {

    public static final AtomicBoolean LOG = new AtomicBoolean(false);

    public static void Log(Class<?> c, Object... parts) {
        StringBuilder message = new StringBuilder();
        for (Object part : parts) {
            message.append(part).append(' ');
        }
        Log.d(c.getSimpleName(), message.toString().trim());
    }
}
