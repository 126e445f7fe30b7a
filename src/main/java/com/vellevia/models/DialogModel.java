package com.vellevia.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.alratec.managersdk.OctopusApplication;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The question a card asks once (title, text, type and answers). Once answered for a message it
 * is consumed, and this device keeps that.
 */
public class DialogModel {

    private static final String PREFS_NAME = "DialogModel";
    private static final String CONSUMED = "consumed";

    private final JSONObject json;
    private final String messageId;

    public DialogModel(JSONObject json, String messageId) {
        this.json = json;
        this.messageId = messageId;
    }

    private static SharedPreferences prefs() {
        return OctopusApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Consumed for the message that asks it. */
    public boolean isConsumed() {
        return isConsumed(messageId);
    }

    public boolean isConsumed(String messageId) {
        return prefs().getStringSet(CONSUMED, new HashSet<>()).contains(messageId);
    }

    public void consume(String messageId) {
        HashSet<String> consumed = new HashSet<>(prefs().getStringSet(CONSUMED, new HashSet<>()));
        consumed.add(messageId);
        prefs().edit().putStringSet(CONSUMED, consumed).apply();
    }

    public String getMessageId() {
        return messageId;
    }

    public String getTitle() {
        return json.optString("title", null);
    }

    public String getText() {
        return json.optString("text", null);
    }

    /** "connectFacebook" asks to connect Facebook; other types are answered to the server. */
    public String getType() {
        return json.optString("type");
    }

    public List<String> getAnswers() {
        List<String> answers = new ArrayList<>();
        JSONArray array = json.optJSONArray("answers");
        for (int i = 0; array != null && i < array.length(); i++) {
            answers.add(array.optString(i));
        }
        return answers;
    }
}
