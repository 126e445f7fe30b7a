package com.vellevia.android.base.pushnotifications;

import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alratec.managersdk.OctopusApplication;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

/**
 * What the app tells the server, and the notification area, about the messages it shows.
 */
public class PushNotificationsManager {

    /** Tells the server that the message reached this user; in the background. */
    public static void onHandleMessageDelivered(final String threadId, final String messageId) {
        final Context app = OctopusApplication.getInstance();
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DataHandler.messageDelivered(VelleviaSharedPreferences.getUid(app), VelleviaSharedPreferences.getAccessToken(app),
                            threadId, messageId);
                } catch (Exception e) {
                    Log.e("PushNotifications", "delivery not sent for " + messageId, e);
                }
            }
        });
    }

    /** The conversation is on screen: its notification goes. */
    public static void onShowSingleConversation(String threadId) {
        NotificationManager notifications = (NotificationManager) OctopusApplication.getInstance()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.cancel(threadId, 0);
    }
}
