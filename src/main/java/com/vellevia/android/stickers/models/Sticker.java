package com.vellevia.android.stickers.models;

import org.json.JSONObject;

/**
 * One sticker or sound of a family, as the server's catalogue lists it.
 */
public class Sticker {

    private final String familyId;
    private final int position;
    private final JSONObject json;

    public Sticker(String familyId, int position, JSONObject json) {
        this.familyId = familyId;
        this.position = position;
        this.json = json;
    }

    public String getFamilyId() {
        return familyId;
    }

    /** The sticker's key, unique within its family. */
    public String getEm() {
        return json.optString("em");
    }

    public int getPosition() {
        return position;
    }

    public String getGifUrl() {
        return json.optString("gif");
    }

    /** The sound of a sound family's item; null for a sticker. */
    public String getSoundUrl() {
        return json.optString("sound", null);
    }
}
