package com.vellevia.models;

import org.json.JSONObject;

/**
 * A conversation of the signed-in user, as the server lists it.
 */
public class Conversation {

    private final JSONObject json;

    public Conversation(JSONObject json) {
        this.json = json;
    }

    /** The thread id. */
    public String getId() {
        return json.optString("threadId");
    }

    public LightContact getOtherUser() {
        return new LightContact(json.optJSONObject("otherUser"));
    }

    public String getLastText() {
        return json.optString("lastText");
    }
}
