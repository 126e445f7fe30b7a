package com.vellevia.android.select_recipients;

import android.content.Context;

import com.alratec.managersdk.OctopusApplication;
import com.vellevia.android.base.BetterActivity;

/**
 * The recipients chosen for the next vellevia, kept on the device.
 */
public class SelectRecipientsActivity extends BetterActivity {

    private static final String PREFS_NAME = "SelectedRecipients";

    public static void clearSelectedRecipients(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private static final String SENDING_TYPE = "sendingType";

    /** How the next vellevia is sent; null for the usual way. */
    public static void setSendingType(String type, Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(SENDING_TYPE, type).apply();
    }

    /** Takes the contact with this network id out of the selection. */
    public static void removeRecipient(String networkId) {
        OctopusApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(networkId).apply();
    }
}
