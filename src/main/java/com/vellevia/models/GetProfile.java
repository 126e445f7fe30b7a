package com.vellevia.models;

import org.json.JSONObject;

/**
 * The server's answer to a profile request.
 */
public class GetProfile extends UpdateProfile {

    public GetProfile(JSONObject json) {
        super(json);
    }
}
