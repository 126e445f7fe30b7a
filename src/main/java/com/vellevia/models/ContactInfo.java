package com.vellevia.models;

import org.json.JSONObject;

/**
 * A contact as the server describes it. A contact on an external app (such as Message+) is reached
 * through that app rather than through Vellevia.
 */
public class ContactInfo {

    protected final JSONObject json;

    public ContactInfo(JSONObject json) {
        this.json = json;
    }

    public boolean isExternalApp() {
        return json.has("externalApp");
    }

    /** The external app's key, or null. */
    public String getExternalApp() {
        return json.optString("externalApp", null);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
