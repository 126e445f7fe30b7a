/*
 * Stores conversation rows, per-thread bounds and contacts in a SQLite database reached only
 * through static methods. One helper, built against the running application and rebuilt if that
 * instance changes, opens the writable database on each call. Rows are keyed by message id and
 * read per thread in send order; each thread's row holds how far back older rows go and the other
 * party, and contacts are stored as text keyed by network id and parsed back into LightContact
 * objects as JSON.
 */
package com.vellevia.android.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alratec.managersdk.OctopusApplication;
import com.vellevia.models.LightContact;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The conversations kept on the device: each thread's rows, how far back they reach, and the
 * contacts met in them.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

    private static final String NAME = "vellevia.db";
    /**
     * Raising this version runs onUpgrade, which changes no tables.
     */
    private static final int VERSION = 1;
    /**
     * Run in order by onCreate on a new database; the index serves the per-thread queries sorted
     * by send time.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE conversation_rows (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT UNIQUE NOT NULL,"
                    + " thread_id TEXT NOT NULL, sent_on INTEGER NOT NULL, incoming INTEGER NOT NULL, text TEXT,"
                    + " type INTEGER NOT NULL, delivered INTEGER NOT NULL DEFAULT 0, pending_payment INTEGER NOT NULL DEFAULT 0,"
                    + " is_new INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0, design_id INTEGER NOT NULL DEFAULT -1,"
                    + " portrait INTEGER NOT NULL DEFAULT 1, card TEXT, dialog TEXT, other_user TEXT)",
            "CREATE INDEX conversation_rows_thread ON conversation_rows (thread_id, sent_on)",
            // previous: the send time of the newest row older than those kept; 0 when none is left.
            "CREATE TABLE threads (thread_id TEXT PRIMARY KEY, previous INTEGER NOT NULL DEFAULT 0, other_user TEXT)",
            "CREATE TABLE contacts (network_id TEXT PRIMARY KEY, first_name TEXT, last_name TEXT, vellevia_user INTEGER NOT NULL,"
                    + " contact TEXT NOT NULL)",
    };

    /** A thread's rows, oldest first, with the bounds of what is kept. */
    public static class CursorWithBounds {
        /**
         * Returned open and owned by the caller, who must close it.
         */
        public Cursor cursor;
        /**
         * 0 both when the thread has no row in threads and when nothing older is left.
         */
        public long previous;
        /**
         * 0 when the thread has no rows.
         */
        public long maxSentOn;

        @Override
        public String toString() {
            return "CursorWithBounds{rows=" + (cursor == null ? 0 : cursor.getCount()) + ", previous=" + previous
                    + ", maxSentOn=" + maxSentOn + "}";
        }
    }

    private static DatabaseHandler sInstance;
    /**
     * Compared by identity, so a different application instance gets a fresh helper.
     */
    private static Context sContext;

    private DatabaseHandler(Context context) {
        super(context, NAME, null, VERSION);
    }

    /** The database of the running application. */
    private static synchronized SQLiteDatabase db() {
        Context app = OctopusApplication.getInstance();
        if (sInstance == null || sContext != app) {
            sInstance = new DatabaseHandler(app);
            sContext = app;
        }
        // On first use getWritableDatabase creates the tables through onCreate.
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String statement : SCHEMA) {
            db.execSQL(statement);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static CursorWithBounds getSingleConversation(String threadId) {
        // A null id is queried as the empty string; the three queries run separately, not in one
        // transaction.
        String thread = threadId == null ? "" : threadId;
        CursorWithBounds cwb = new CursorWithBounds();
        // Ties on sent_on are broken by insertion id, so rows keep a stable order.
        cwb.cursor = db().rawQuery("SELECT * FROM conversation_rows WHERE thread_id = ? ORDER BY sent_on, _id",
                new String[]{thread});
        // IFNULL over the subquery yields 0 when the thread has no threads row.
        cwb.previous = DatabaseUtils.longForQuery(db(),
                "SELECT IFNULL((SELECT previous FROM threads WHERE thread_id = ?), 0)", new String[]{thread});
        cwb.maxSentOn = DatabaseUtils.longForQuery(db(),
                "SELECT IFNULL(MAX(sent_on), 0) FROM conversation_rows WHERE thread_id = ?", new String[]{thread});
        return cwb;
    }

    public static long getNumberOfRowsForThread(String threadId) {
        return DatabaseUtils.queryNumEntries(db(), "conversation_rows", "thread_id = ?", new String[]{threadId});
    }

    /** The send time of the oldest row kept for the thread; 0 when none is. */
    public static long getMinSentOn(String threadId) {
        // With getSingleConversation's maxSentOn it gives the range kept; rows sent at 100 and 250
        // give 100 here and 250 there.
        return DatabaseUtils.longForQuery(db(),
                "SELECT IFNULL(MIN(sent_on), 0) FROM conversation_rows WHERE thread_id = ?", new String[]{threadId});
    }

    /** Keeps a row; a row already kept under its message id is replaced. */
    public static void saveRow(ContentValues row) {
        // message_id is UNIQUE, so a clash deletes the old row and inserts this one: columns
        // missing from row take their defaults again and _id changes unless given.
        db().insertWithOnConflict("conversation_rows", null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void setPrevious(String threadId, long previous) {
        ContentValues values = new ContentValues();
        values.put("previous", previous);
        // Creates the thread row if needed, with other_user left null.
        updateThread(threadId, values);
    }

    /** Sets the values on the thread's row, which is made when there is none. */
    private static void updateThread(String threadId, ContentValues values) {
        // update returns the number of rows changed, and 0 means no thread row yet; thread_id is
        // added to values only on this insert path.
        if (db().update("threads", values, "thread_id = ?", new String[]{threadId}) == 0) {
            values.put("thread_id", threadId);
            db().insert("threads", null, values);
        }
    }

    /** Remembers the other party of a thread, and the contact itself. */
    public static void saveThreadContact(String threadId, LightContact contact) {
        ContentValues values = new ContentValues();
        // Kept as the contact's toString text, which contact() later reads back as JSON.
        values.put("other_user", contact.toString());
        updateThread(threadId, values);
        // Without a default network id only the thread's other_user is saved, not a contacts row.
        if (contact.getDefaultNetowrkId() != null) {
            ContentValues row = new ContentValues();
            row.put("network_id", contact.getDefaultNetowrkId());
            row.put("first_name", contact.getFirstName());
            row.put("last_name", contact.getLastName());
            row.put("vellevia_user", contact.isVelleviaUser() ? 1 : 0);
            row.put("contact", contact.toString());
            // Replaces any contact stored under the same network id.
            db().insertWithOnConflict("contacts", null, row, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /** The other party of a thread, or null when the thread is not known. */
    public static LightContact getThreadContact(String threadId) {
        return contact(db().rawQuery("SELECT other_user FROM threads WHERE thread_id = ?", new String[]{threadId}));
    }

    public static boolean checkIfNetworkIdIsVelleviaUser(String networkId) {
        // True only when a row exists for the id with vellevia_user set to 1.
        return DatabaseUtils.longForQuery(db(), "SELECT COUNT(*) FROM contacts WHERE network_id = ? AND vellevia_user = 1",
                new String[]{networkId}) > 0;
    }

    public static LightContact getContact(String networkId) {
        return contact(db().rawQuery("SELECT contact FROM contacts WHERE network_id = ?", new String[]{networkId}));
    }

    public static LightContact findContact(String firstName, String lastName) {
        // If several contacts share the name, the first row the query returns is used.
        return contact(db().rawQuery("SELECT contact FROM contacts WHERE first_name = ? AND last_name = ?",
                new String[]{firstName, lastName}));
    }

    private static LightContact contact(Cursor cursor) {
        try {
            // Reads column 0 of the first row; an empty cursor or a null value gives null.
            return cursor.moveToFirst() && !cursor.isNull(0) ? new LightContact(new JSONObject(cursor.getString(0))) : null;
        } catch (JSONException e) {
            // Text that does not parse as JSON also gives null instead of an exception.
            return null;
        } finally {
            // The cursor is closed on every path, so callers hand it over and need not close it.
            cursor.close();
        }
    }

    /** Forgets every conversation kept, with their contacts: rows are kept from one user's side. */
    public static void clear() {
        for (String table : new String[]{"conversation_rows", "threads", "contacts"}) {
            // Deletes all rows but keeps the tables and index.
            db().delete(table, null, null);
        }
    }

    public static void resetNew(String messageId) {
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        // An unknown message id updates nothing and raises no error.
        db().update("conversation_rows", values, "message_id = ?", new String[]{messageId});
    }
}
