package com.vellevia.android.base.tools;

/**
 * State of the home screen shared by the screens.
 */
public class StaticTools {

    /**
     * Clears the home screen's count of incoming messages. Home lists the conversations without
     * such a count, so there is nothing to clear.
     */
    public static void resetUserHomeIncoming() {
    }
}
