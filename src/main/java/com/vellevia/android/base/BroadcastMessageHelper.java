package com.vellevia.android.base;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.alratec.managersdk.OctopusApplication;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's broadcasts, sent and received through the application context.
 */
public class BroadcastMessageHelper {

    /** A receiver that names the actions it wants. */
    public abstract static class BroadcastReceiverWithSpecifcMessageTypes extends BroadcastReceiver {
        public abstract String[] getMessageTypes();
    }

    public interface OnConnectivityChangedListener {
        void onConnectivityChanged(boolean isConnected);
    }

    private static final List<OnConnectivityChangedListener> connectivityListeners = new CopyOnWriteArrayList<>();

    public static void register(BroadcastReceiverWithSpecifcMessageTypes receiver) {
        IntentFilter filter = new IntentFilter();
        for (String action : receiver.getMessageTypes()) {
            filter.addAction(action);
        }
        OctopusApplication.getInstance().registerReceiver(receiver, filter);
    }

    public static void unregister(BroadcastReceiverWithSpecifcMessageTypes receiver) {
        OctopusApplication.getInstance().unregisterReceiver(receiver);
    }

    public static void register(OnConnectivityChangedListener listener) {
        connectivityListeners.add(listener);
    }

    public static void unregister(OnConnectivityChangedListener listener) {
        connectivityListeners.remove(listener);
    }

    /** Tells the listeners that the network came or went. */
    static void onConnectivityChanged(boolean isConnected) {
        for (OnConnectivityChangedListener listener : connectivityListeners) {
            listener.onConnectivityChanged(isConnected);
        }
    }

    public static final String SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER = "com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER";
    public static final String SINGLE_CONVERSATION_TABLE_UPDATED = "com.android.pinnata.SINGLE_CONVERSATION_TABLE_UPDATED";
    public static final String NEW_MESSAGE = "com.android.pinnata.NEW_MESSAGE";
    public static final String STICKER_SEND = "com.android.vellevia.STICKER_SEND";
    public static final String STICKER_PURCHASE_STATUS_CHANGED = "StickerPurchaseStatusChanged";
    public static final String BROADCAST_LOADING_STICKER = "com.android.vellevia.BROADCAST_LOADING_STICKER";
    public static final String STICKER_REFRESH = "com.android.vellevia.STICKER_REFRESH";
    public static final String STICKER_PLAY = "com.android.vellevia.STICKER_PLAY";
    public static final String STICKER_CHANGE_ORIENTATION = "com.android.vellevia.STICKER_CHANGE_ORIENTATION";
    /** The sticker that a sticker broadcast is about ("" or none for no sticker). */
    public static final String EXTRA_EM = "em";

    public static void sendBroadcastMessage(String action) {
        sendBroadcastMessage(new Intent(action));
    }

    public static void sendBroadcastMessage(Intent intent) {
        OctopusApplication.getInstance().sendBroadcast(intent);
    }

    /** The sticker UI should show em as the chosen sticker. */
    public static void sendBroadcastMessageStickerRefresh(String em) {
        sendBroadcastMessage(new Intent(STICKER_REFRESH).putExtra(EXTRA_EM, em));
    }

    public static void sendBroadcastMessageStickerPlay(String em) {
        sendBroadcastMessage(new Intent(STICKER_PLAY).putExtra(EXTRA_EM, em));
    }

    public static void sendBroadcastMessageChangeOrientation(String em) {
        sendBroadcastMessage(new Intent(STICKER_CHANGE_ORIENTATION).putExtra(EXTRA_EM, em));
    }
}
