/*
 * Writes one info-level log line per app usage event, each under the tag Statistics with a fixed
 * text and, for some events, a value taken from the argument.
 */
package com.vellevia.android.base;

import android.content.Context;
import android.util.Log;

import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;

/**
 * The app's usage events, written to the log.
 */
public class Statistics {

    private static final String TAG = "Statistics";

    /**
     * Each step is logged by its constant name, e.g. "signup custom: CONFIRMATION_YES".
     */
    public enum SIGNUP_CUSTOM_STEP {
        CONFIRMATION_SHOWN, CONFIRMATION_YES, CONFIRMATION_NO, INVALID_PROFILE, COMPLETED
    }

    public static void onShowSoundFamilyForFacebookMessenger(Context context, StickerFamily family) {
        // The family is dereferenced here, so a null family throws.
        Log.i(TAG, "sound family shown: " + family.getFamilyId());
    }

    public static void onPreviewStickerViaFacebookMessenger(Context context, Sticker sticker) {
        // Logs the sticker's getEm value; a null sticker throws here.
        Log.i(TAG, "sticker preview: " + sticker.getEm());
    }

    public static void onSingleConversationReplyWithVellevia() {
        Log.i(TAG, "single conversation: reply with vellevia");
    }

    public static void onCardShow() {
        Log.i(TAG, "card shown");
    }

    public static void onCardReplyWithVellevia() {
        Log.i(TAG, "card: reply with vellevia");
    }

    public static void onProfileShow() {
        Log.i(TAG, "profile shown");
    }

    public static void onSignupCustom(SIGNUP_CUSTOM_STEP step) {
        Log.i(TAG, "signup custom: " + step);
    }
}
