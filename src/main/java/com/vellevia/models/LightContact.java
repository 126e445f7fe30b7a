package com.vellevia.models;

import android.content.Context;

import com.alratec.managersdk.OctopusApplication;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.sqlite.DatabaseHandler;

import org.json.JSONObject;

/**
 * The other party of a conversation: a Vellevia user, or a contact on an external app.
 */
public class LightContact extends ContactInfo {

    public LightContact(JSONObject json) {
        super(json);
    }

    /** The user id on Vellevia; the network id for a contact who is not a user. */
    public String getId() {
        return json.optString("uid", getDefaultNetowrkId());
    }

    /** The e-mail or phone number that reaches the contact. */
    public String getDefaultNetowrkId() {
        return json.optString("networkId", null);
    }

    public String getFullName() {
        return json.optString("fullName");
    }

    public String getFirstName() {
        return json.optString("firstName");
    }

    public String getLastName() {
        return json.optString("lastName");
    }

    public String getProfileImageUrlSmall() {
        return json.optString("photoUrl", null);
    }

    public boolean isVelleviaUser() {
        return json.optBoolean("velleviaUser");
    }

    public String getInitials() {
        return ModelUtils.initials(getFirstName(), getLastName());
    }

    /** The avatar colour, always the same for a contact. */
    public int getBackgroundColor() {
        return ModelUtils.avatarColor(OctopusApplication.getInstance(), getId());
    }

    /** The stored contact with this first and last name, or null. */
    public static LightContact checkIfUserExist(Context context, String firstName, String lastName) {
        return DatabaseHandler.findContact(firstName, lastName);
    }
}
