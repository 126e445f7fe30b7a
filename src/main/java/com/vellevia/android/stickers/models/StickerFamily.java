package com.vellevia.android.stickers.models;

import android.text.Html;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A family of stickers or sounds, as the server's catalogue lists it, with its purchase state on
 * this device.
 */
public class StickerFamily {

    private final JSONObject json;
    private final boolean purchased;

    public StickerFamily(JSONObject json, boolean purchased) {
        this.json = json;
        this.purchased = purchased;
    }

    public String getFamilyId() {
        return json.optString("familyId");
    }

    public String getFamilyName() {
        return json.optString("familyName");
    }

    public String getCreatorName() {
        return json.optString("creatorName");
    }

    /** The legal notes, whose links can be followed. */
    public CharSequence getLegalNotes() {
        return Html.fromHtml(json.optString("legalNotes"));
    }

    /** The store product that unlocks a premium family. */
    public String getProductId() {
        return json.optString("productId");
    }

    /** The store price of the product, as the catalogue lists it. */
    public String getPrice() {
        return json.optString("price", null);
    }

    public boolean isPremium() {
        return json.optBoolean("premium");
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean hasAudio() {
        return json.optBoolean("audio");
    }

    /** Whether the family is in every user's keyboard from the start. */
    public boolean isDefault() {
        return json.optBoolean("isDefault");
    }

    public String getIconUrl() {
        return json.optString("icon");
    }

    public ArrayList<Sticker> getStickers() {
        ArrayList<Sticker> stickers = new ArrayList<>();
        JSONArray items = json.optJSONArray("stickers");
        for (int i = 0; items != null && i < items.length(); i++) {
            stickers.add(new Sticker(getFamilyId(), i, items.optJSONObject(i)));
        }
        return stickers;
    }
}
