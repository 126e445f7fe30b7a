package com.vellevia.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.RowFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message of a conversation (a "transaction"): text, a sticker, or a vellevia with its card.
 */
public class ConversationRow {

    private final ContentValues values;
    private final LightContact otherUser;

    private ConversationRow(ContentValues values, LightContact otherUser) {
        this.values = values;
        this.otherUser = otherUser;
    }

    /** A row as the server answers it, for the database. */
    public static ContentValues fromServer(JSONObject row, String threadId, LightContact otherUser) {
        ContentValues values = new ContentValues();
        values.put("message_id", row.optString("messageId"));
        values.put("thread_id", threadId);
        values.put("sent_on", row.optLong("sentOn"));
        values.put("incoming", row.optBoolean("incoming") ? 1 : 0);
        values.put("text", row.has("sticker") && row.optString("text").isEmpty() ? "(" + row.optString("sticker") + ")" : row.optString("text"));
        values.put("type", (row.optBoolean("viaFacebook") ? RowFactory.RowModelIf.Type.SINGLE_CONVERSATION_FACEBOOK
                : RowFactory.RowModelIf.Type.SINGLE_CONVERSATION).ordinal());
        values.put("delivered", row.optBoolean("delivered") ? 1 : 0);
        values.put("pending_payment", row.optBoolean("pendingPayment") ? 1 : 0);
        values.put("hidden", row.optBoolean("hidden") ? 1 : 0);
        values.put("is_new", row.optBoolean("incoming") && !row.optBoolean("delivered") ? 1 : 0);
        values.put("design_id", row.optInt("designId", -1));
        values.put("portrait", row.optBoolean("portrait", true) ? 1 : 0);
        values.put("card", row.optString("card", null));
        values.put("dialog", row.has("dialog") ? row.optJSONObject("dialog").toString() : null);
        values.put("other_user", otherUser.toString());
        return values;
    }

    /** The stored row at position; the other user is taken from the row unless given. */
    public static ConversationRow parseRow(Context context, Cursor cursor, int position, boolean hasOtherUser, LightContact otherUser)
            throws JSONException {
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        ContentValues values = new ContentValues();
        android.database.DatabaseUtils.cursorRowToContentValues(cursor, values);
        return new ConversationRow(values, hasOtherUser ? otherUser : new LightContact(new JSONObject(values.getAsString("other_user"))));
    }

    /** A row that this user is sending now, before the server has it. */
    public static ConversationRow outgoing(String threadId, String text, LightContact otherUser) {
        ContentValues values = new ContentValues();
        values.put("thread_id", threadId);
        values.put("text", text);
        values.put("incoming", 0);
        values.put("design_id", -1);
        return new ConversationRow(values, otherUser);
    }

    public LightContact getOtherUser() {
        return otherUser;
    }

    public String getMessageId() {
        return values.getAsString("message_id");
    }

    public String getThreadId() {
        return values.getAsString("thread_id");
    }

    /** When the row was sent, in milliseconds since the epoch; 0 while it is being sent. */
    public long getSentOn() {
        Long sentOn = values.getAsLong("sent_on");
        return sentOn == null ? 0 : sentOn;
    }

    public String getText() {
        return values.getAsString("text");
    }

    public RowFactory.RowModelIf.Type getType() {
        return RowFactory.RowModelIf.Type.values()[values.getAsInteger("type")];
    }

    public boolean isIncoming() {
        return values.getAsInteger("incoming") == 1;
    }

    public boolean isHidden() {
        return flag("hidden");
    }

    public boolean isNew() {
        return flag("is_new");
    }

    public boolean isDelivered() {
        return flag("delivered");
    }

    public boolean isPendingPayment() {
        return flag("pending_payment");
    }

    private boolean flag(String column) {
        Integer value = values.getAsInteger(column);
        return value != null && value == 1;
    }

    /** The design id of the vellevia the row carries; -1 for none. */
    public int getVelleviaDesignId() {
        return values.getAsInteger("design_id");
    }

    public LightVellevia getVellevia() {
        return getVelleviaDesignId() == -1 ? null : new LightVellevia(getVelleviaDesignId(), flag("portrait"));
    }

    /** The question the card asks, or null. */
    public DialogModel getOnCardShowDialog() {
        try {
            String dialog = values.getAsString("dialog");
            return dialog == null ? null : new DialogModel(new JSONObject(dialog), getMessageId());
        } catch (JSONException e) {
            return null;
        }
    }

    public String getCard() {
        return values.getAsString("card");
    }

    public void resetNew() {
        values.put("is_new", 0);
        DatabaseHandler.resetNew(getMessageId());
    }
}
