package com.vellevia.android.base.tools;

/**
 * State of the home screen shared by the screens.
 */
public class StaticTools {

    /** Incoming messages not yet seen, as the home screen counts them. */
    private static int sUserHomeIncoming;

    public static void resetUserHomeIncoming() {
        sUserHomeIncoming = 0;
    }
}
