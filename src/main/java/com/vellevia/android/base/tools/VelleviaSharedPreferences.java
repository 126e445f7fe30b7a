package com.vellevia.android.base.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.alratec.managersdk.OctopusApplication;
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
    private static final String USER_PROFILE_LAST_UPDATE = "userProfileLastUpdate";

    /** The stored profile as read last, and the preferences it was read from. */
    private static UpdateProfile sUserProfile;
    private static SharedPreferences sUserProfilePrefs;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Stores the session and profile of a user who signed in, or the profile the server answered. */
    public static synchronized void setUserProfile(Context context, UpdateProfile profile) {
        prefs(context).edit()
                .putString(UID, profile.getUid())
                .putString(ACCESS_TOKEN, profile.getAccessToken())
                .putString(USER_PROFILE, profile.toString())
                .putLong(USER_PROFILE_LAST_UPDATE, System.currentTimeMillis())
                .apply();
        sUserProfile = profile;
        sUserProfilePrefs = prefs(context);
    }

    /** The signed-in user's profile, read once and then kept until resetUserprofile. */
    public static synchronized UpdateProfile getUserProfile(Context context) {
        SharedPreferences prefs = prefs(context);
        if (sUserProfile == null || sUserProfilePrefs != prefs) {
            String json = prefs.getString(USER_PROFILE, null);
            try {
                sUserProfile = json == null ? null : new UpdateProfile(new JSONObject(json));
            } catch (JSONException e) {
                sUserProfile = null;
            }
            sUserProfilePrefs = prefs;
        }
        return sUserProfile;
    }

    /** Drops the kept profile, so that the next read takes the stored one. */
    public static synchronized void resetUserprofile() {
        sUserProfile = null;
    }

    /** Ends the session on this device. */
    public static synchronized void clear(Context context) {
        prefs(context).edit().clear().apply();
        sUserProfile = null;
    }

    private static final String MINIMIZED = "minimized";
    private static final String CURRENT_CONVERSATION_USER_ID = "currentConversationUserId";
    private static final String CURRENT_CONVERSATION_THREAD_ID = "currentConversationThreadId";
    private static final String FROM_SUGGESTION_CONSUMED = "fromSuggestionConsumed";
    private static final String TUTORIAL_STEP_SHOWN = "tutorialStepShown.";

    private static final String SHOULD_UPDATE_PINNATTAS = "shouldUpdatePinnattas";

    /** The list of vellevias is to be refreshed. */
    public static void setShouldUpdatePinnattas() {
        appPrefs().edit().putBoolean(SHOULD_UPDATE_PINNATTAS, true).apply();
    }

    public static String getFullName(Context context) {
        return profileJson(context).optString("fullname");
    }

    private static SharedPreferences appPrefs() {
        return prefs(OctopusApplication.getInstance());
    }

    /** Whether none of the app's screens is visible. */
    public static boolean isMinimized() {
        return appPrefs().getBoolean(MINIMIZED, true);
    }

    public static void setMinimized(boolean minimized) {
        appPrefs().edit().putBoolean(MINIMIZED, minimized).apply();
    }

    /** The conversation that a vellevia is being sent from. */
    public static void setCurrentSingleConversationUserId(String userId, String threadId) {
        appPrefs().edit().putString(CURRENT_CONVERSATION_USER_ID, userId).putString(CURRENT_CONVERSATION_THREAD_ID, threadId).apply();
    }

    /** The send flow starts afresh, not from a suggestion. */
    public static void resetFromSuggestionConsumed() {
        appPrefs().edit().remove(FROM_SUGGESTION_CONSUMED).apply();
    }

    public static boolean isTutorialStepShown(String step) {
        return appPrefs().getBoolean(TUTORIAL_STEP_SHOWN + step, false);
    }

    public static void setTutorialStepShown(String step) {
        appPrefs().edit().putBoolean(TUTORIAL_STEP_SHOWN + step, true).apply();
    }

    /** When the profile was last stored, in ms. */
    public static long getUserProfileLastUpdate(Context context) {
        return prefs(context).getLong(USER_PROFILE_LAST_UPDATE, 0L);
    }

    public static long getUserProfileLastUpdateTime() {
        return getUserProfileLastUpdate(OctopusApplication.getInstance());
    }

    private static JSONObject profileJson(Context context) {
        UpdateProfile profile = getUserProfile(context);
        return profile == null ? new JSONObject() : profile.toJSON();
    }

    public static boolean getCustomEmailConnected(Context context) {
        return profileJson(context).optBoolean("customEmail");
    }

    public static boolean isVerifiedEmail(Context context) {
        return profileJson(context).optBoolean("verifiedEmail");
    }

    public static String getProfileImageUrl(Context context) {
        return profileJson(context).optString("photoUrl", null);
    }

    public static boolean isPremium(Context context) {
        return profileJson(context).optBoolean("premium");
    }

    public static boolean getFacebookConnected(Context context) {
        return profileJson(context).optBoolean("facebookConnected");
    }

    public static boolean getPhoneRegistered(Context context) {
        return getPhone(context) != null;
    }

    public static String getPhone(Context context) {
        return profileJson(context).optString("phone", null);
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
