package com.vellevia.android.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Keeps the current network state, updated from the connectivity broadcasts, and tells the
 * listeners of BroadcastMessageHelper when it changes.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    private static volatile boolean sConnected = true;

    public static boolean isConnected() {
        return sConnected;
    }

    /** Registers a receiver with the application and reads the current state. */
    public static void register(Context context) {
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        receiver.onReceive(context, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean connected = info != null && info.isConnected();
        if (connected != sConnected) {
            sConnected = connected;
            BroadcastMessageHelper.onConnectivityChanged(connected);
        }
    }
}
