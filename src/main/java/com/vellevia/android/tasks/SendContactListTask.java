package com.vellevia.android.tasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the device's contacts (name and phone number) to the server, in the background.
 */
public class SendContactListTask {

    public static void startCopyingLocalContacts(Context activity) {
        final Context context = activity.getApplicationContext();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONArray contacts = new JSONArray();
                try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER},
                        null, null, null)) {
                    while (cursor != null && cursor.moveToNext()) {
                        contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1)));
                    }
                    DataHandler.sendContacts(VelleviaSharedPreferences.getUid(context), VelleviaSharedPreferences.getAccessToken(context), contacts);
                } catch (JSONException | SecurityException | java.io.IOException | com.vellevia.android.base.tools.BusinessException e) {
                    Log.e("SendContactListTask", "contacts not sent", e);
                }
            }
        });
    }
}
