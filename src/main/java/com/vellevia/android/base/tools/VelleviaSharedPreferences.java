package com.vellevia.android.base.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.vellevia.models.UpdateProfile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's session and profile, kept on the device. Signed in means a uid and an
 * access token are stored.
 */
public class VelleviaSharedPreferences {

    private static final String PREFS_NAME = "VelleviaSharedPreferences";
    private static final String UID = "uid";
    private static final String ACCESS_TOKEN = "accessToken";
    private static final String USER_PROFILE = "userProfile";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the session and profile of a user who signed in. */
    public static void setUserProfile(Context context, UpdateProfile profile) {
        prefs(context).edit()
                .putString(UID, profile.getUid())
                .putString(ACCESS_TOKEN, profile.getAccessToken())
                .putString(USER_PROFILE, profile.toString())
                .apply();
    }

    public static UpdateProfile getUserProfile(Context context) {
        String json = prefs(context).getString(USER_PROFILE, null);
        try {
            return json == null ? null : new UpdateProfile(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    public static String getUid(Context context) {
        return prefs(context).getString(UID, null);
    }

    public static String getAccessToken(Context context) {
        return prefs(context).getString(ACCESS_TOKEN, null);
    }

    public static boolean isSignedIn(Context context) {
        return getUid(context) != null && getAccessToken(context) != null;
    }
}
