/*
 * Records app events as info lines in the log under one tag.
 */
package com.vellevia.android.fbmvideo.utils;

import android.content.Context;
import android.util.Log;

import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.models.UpdateProfile;

/**
 * The app's analytics events, written to the log.
 */
public class GAStatistics {

    private static final String TAG = "GAStatistics";

    public enum CHANNEL {
        VELLEVIA, FB_MESSENGER
    }

    public static void onPreviewContent(Context context, CHANNEL channel, Sticker sticker, String recipient) {
        // Logs the sticker's em value and the channel name, as in "preview X on FB_MESSENGER".
        Log.i(TAG, "preview " + sticker.getEm() + " on " + channel);
    }

    public static void onRegisterViaEmail(Context context, UpdateProfile profile) {
        // Logs only the profile's uid.
        Log.i(TAG, "register via e-mail: " + profile.getUid());
    }
}
