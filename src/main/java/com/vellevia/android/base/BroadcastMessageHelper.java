package com.vellevia.android.base;

import android.content.Intent;

import com.alratec.managersdk.OctopusApplication;

/**
 * The app's broadcasts, sent and received through the application context.
 */
public class BroadcastMessageHelper {

    public static final String STICKER_PURCHASE_STATUS_CHANGED = "StickerPurchaseStatusChanged";
    public static final String BROADCAST_LOADING_STICKER = "com.android.vellevia.BROADCAST_LOADING_STICKER";
    public static final String STICKER_REFRESH = "com.android.vellevia.STICKER_REFRESH";
    public static final String STICKER_PLAY = "com.android.vellevia.STICKER_PLAY";
    public static final String STICKER_CHANGE_ORIENTATION = "com.android.vellevia.STICKER_CHANGE_ORIENTATION";
    /** The sticker that a sticker broadcast is about ("" or none for no sticker). */
    public static final String EXTRA_EM = "em";

    public static void sendBroadcastMessage(String action) {
        sendBroadcastMessage(new Intent(action));
    }

    public static void sendBroadcastMessage(Intent intent) {
        OctopusApplication.getInstance().sendBroadcast(intent);
    }

    /** The sticker UI should show em as the chosen sticker. */
    public static void sendBroadcastMessageStickerRefresh(String em) {
        sendBroadcastMessage(new Intent(STICKER_REFRESH).putExtra(EXTRA_EM, em));
    }

    public static void sendBroadcastMessageStickerPlay(String em) {
        sendBroadcastMessage(new Intent(STICKER_PLAY).putExtra(EXTRA_EM, em));
    }

    public static void sendBroadcastMessageChangeOrientation(String em) {
        sendBroadcastMessage(new Intent(STICKER_CHANGE_ORIENTATION).putExtra(EXTRA_EM, em));
    }
}
