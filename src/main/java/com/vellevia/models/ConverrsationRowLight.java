package com.vellevia.models;

import android.database.Cursor;

/**
 * What the conversation list needs of a stored row without building it.
 */
public class ConverrsationRowLight {

    public static long getConversationRowId(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    /** The ordinal of the row's RowFactory type. */
    public static int getConversationRowType(Cursor cursor, int position) {
        cursor.moveToPosition(position);
        return cursor.getInt(cursor.getColumnIndexOrThrow("type"));
    }
}
