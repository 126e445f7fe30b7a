package com.vellevia.android.sdk_mplus;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The guest session: the server's session for someone who has not signed in.
 */
public class GuestManager {

    private static final String PREFS_NAME = "GuestManager";
    private static final String UID = "uid";
    private static final String ACCESS_TOKEN = "accessToken";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isLoggedInAsGuest(Context context) {
        return prefs(context).getString(ACCESS_TOKEN, null) != null;
    }

    /** Keeps the guest session the server gave: {uid, accessToken}. */
    public static void setGuestSession(Context context, JSONObject session) {
        prefs(context).edit().putString(UID, session.optString(UID)).putString(ACCESS_TOKEN, session.optString(ACCESS_TOKEN)).apply();
    }
}
