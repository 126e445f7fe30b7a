package com.vellevia.models;

import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A user's profile as the server answers it, with the session (uid and access token).
 */
public class UpdateProfile {

    private final JSONObject json;
    private byte[] photo;
    private boolean fromSignup;

    public UpdateProfile(JSONObject json) {
        this.json = json;
    }

    public String getUid() {
        return json.optString("uid", null);
    }

    public String getAccessToken() {
        return json.optString("accessToken", null);
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }

    public void setFromSignup(boolean fromSignup) {
        this.fromSignup = fromSignup;
    }

    /** True when the account has no login but Facebook. */
    public boolean isFacebookOnly() {
        return !json.optBoolean("customEmail") && json.optBoolean("facebookConnected");
    }

    /** The profile as the forms edit it; the photo is the one picked on this device, if any. */
    public UserProfile toUserProfile() {
        UserProfile profile = new UserProfile();
        profile.setFullname(json.optString("fullname"));
        profile.setEmail(json.optString("email", null));
        try {
            String birthDate = json.optString("birthDate");
            profile.setBirthDate(birthDate.isEmpty() ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(birthDate));
        } catch (ParseException e) {
            profile.setBirthDate(null);
        }
        profile.setMale("male".equals(json.optString("gender")));
        profile.setPhoto(photo);
        return profile;
    }

    public JSONObject toJSON() {
        return json;
    }

    /** The profile as JSON, as the server answered it. */
    @Override
    public String toString() {
        return json.toString();
    }
}
