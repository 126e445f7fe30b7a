package com.vellevia.models;

import org.json.JSONObject;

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

    /** The profile as JSON, as the server answered it. */
    @Override
    public String toString() {
        return json.toString();
    }
}
