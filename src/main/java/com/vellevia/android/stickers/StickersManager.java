/*
 * Keeps the sticker catalogue, the bought families and the opened families in private
 * SharedPreferences, and builds StickerFamily objects from that store on every read.
 * loadStickersFromServer replaces the stored catalogue JSON and its fetch time, and every getter
 * parses that string again, so a new catalogue shows at once with no cache to clear. Purchase and
 * opened state live in separate string sets keyed by family id and are joined to the catalogue
 * while it is parsed. Downloads run on the shared AsyncTask pool and report back through the main
 * looper.
 */
package com.vellevia.android.stickers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * The sticker and sound families kept on the device: the server's catalogue, which families were
 * bought and which were opened, and the downloaded files. A purchase is announced with the
 * StickerPurchaseStatusChanged broadcast, a catalogue loaded from the server with
 * BROADCAST_LOADING_STICKER.
 */
public class StickersManager {

    public enum STICKERS_TYPE {
        CLASSIC_STICKERS, AUDIO_STICKERS, ALL
    }

    private static final String PREFS_NAME = "StickersManager";
    private static final String CATALOGUE = "catalogue";
    private static final String FETCHED_AT = "fetchedAt";
    private static final String PURCHASED = "purchased";
    private static final String SEEN = "seen";
    /** The catalogue is fetched again after a day. */
    private static final long STALE_AFTER_MS = 24L * 60 * 60 * 1000;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * ALL keeps every family; otherwise the audio flag must equal whether AUDIO_STICKERS was
     * asked, e.g. an audio family asked for as CLASSIC_STICKERS gives true == false and is
     * dropped.
     */
    private static boolean matches(StickerFamily family, STICKERS_TYPE type) {
        return type == STICKERS_TYPE.ALL || family.hasAudio() == (type == STICKERS_TYPE.AUDIO_STICKERS);
    }

    public static ArrayList<StickerFamily> getAllFamilies(Context context, STICKERS_TYPE type) {
        ArrayList<StickerFamily> families = new ArrayList<>();
        // The purchased set is read once per call and matched to each entry by its familyId, so
        // the purchase state comes from the device, not from the catalogue.
        Set<String> purchased = prefs(context).getStringSet(PURCHASED, new HashSet<>());
        try {
            // A catalogue that was never fetched reads as "[]" and yields an empty list.
            JSONArray catalogue = new JSONArray(prefs(context).getString(CATALOGUE, "[]"));
            for (int i = 0; i < catalogue.length(); i++) {
                JSONObject json = catalogue.getJSONObject(i);
                StickerFamily family = new StickerFamily(json, purchased.contains(json.optString("familyId")));
                if (matches(family, type)) {
                    families.add(family);
                }
            }
        } catch (JSONException e) {
            // A malformed entry stops the loop, so the families parsed before it are still
            // returned.
            Log.e("StickersManager", "unreadable catalogue", e);
        }
        return families;
    }

    public static int getNumberOfFamilies(Context context, STICKERS_TYPE type) {
        return getAllFamilies(context, type).size();
    }

    /** The families in the keyboard from the start, and the bought ones. */
    public static ArrayList<StickerFamily> getAddedDefaultOrPurchasedFamilies(Context context, STICKERS_TYPE type) {
        ArrayList<StickerFamily> families = new ArrayList<>();
        for (StickerFamily family : getAllFamilies(context, type)) {
            if (family.isDefault() || family.isPurchased()) {
                families.add(family);
            }
        }
        return families;
    }

    /** Those, and the free families that the user opened in the store. */
    public static ArrayList<StickerFamily> getAddedFamilies(Context context, STICKERS_TYPE type) {
        ArrayList<StickerFamily> families = new ArrayList<>();
        Set<String> seen = prefs(context).getStringSet(SEEN, new HashSet<>());
        for (StickerFamily family : getAllFamilies(context, type)) {
            // An opened family that is premium stays out until it is bought: premium true, not
            // purchased, id in seen is excluded, while the same family with premium false is
            // included.
            if (family.isDefault() || family.isPurchased() || (!family.isPremium() && seen.contains(family.getFamilyId()))) {
                families.add(family);
            }
        }
        return families;
    }

    /** The family with this family id, or null. */
    public static StickerFamily getFamily(Context context, String familyId) {
        // Parses the whole catalogue on each lookup and returns the first match; getFamilyId gives
        // "" for a missing id, so a null familyId matches nothing and null is returned.
        for (StickerFamily family : getAllFamilies(context, STICKERS_TYPE.ALL)) {
            if (family.getFamilyId().equals(familyId)) {
                return family;
            }
        }
        return null;
    }

    /** The family's stickers on the device, or null when the family is not known. */
    public static ArrayList<Sticker> getStickers(Context context, String familyId) {
        StickerFamily family = getFamily(context, familyId);
        // Each call builds a fresh list from the catalogue JSON.
        return family == null ? null : family.getStickers();
    }

    public static boolean hasAudio(Context context, String familyId) {
        StickerFamily family = getFamily(context, familyId);
        return family != null && family.hasAudio();
    }

    public static String getFamilyIcon(Context context, StickerFamily family) {
        return family.getIconUrl();
    }

    public static boolean isPurchasedFamily(Context context, String familyId) {
        return prefs(context).getStringSet(PURCHASED, new HashSet<>()).contains(familyId);
    }

    /** Records a bought family and announces the change. */
    public static void setPurchasedFamily(Context context, String familyId) {
        addTo(context, PURCHASED, familyId);
        BroadcastMessageHelper.sendBroadcastMessage(BroadcastMessageHelper.STICKER_PURCHASE_STATUS_CHANGED);
    }

    public static void onStickerFamilySeen(Context context, StickerFamily family) {
        addTo(context, SEEN, family.getFamilyId());
    }

    private static void addTo(Context context, String key, String familyId) {
        // The set from getStringSet is copied before adding because SharedPreferences requires
        // that instance not be modified; adding an id already present leaves the set unchanged.
        Set<String> ids = new HashSet<>(prefs(context).getStringSet(key, new HashSet<>()));
        ids.add(familyId);
        prefs(context).edit().putStringSet(key, ids).apply();
    }

    /** True when no catalogue is kept, or it is older than a day. */
    public static boolean isStale(Context context) {
        // With no stored fetch time the default 0 makes the difference the whole current epoch
        // time, far above 86,400,000 ms.
        return System.currentTimeMillis() - prefs(context).getLong(FETCHED_AT, 0L) > STALE_AFTER_MS;
    }

    /** Fetches and keeps the server's catalogue, then announces it; call it off the UI thread. */
    public static void loadStickersFromServer(Context context) throws IOException, BusinessException {
        // If the fetch throws, nothing is written, so the previous catalogue and its fetch time
        // stay.
        JSONArray families = DataHandler.getStickerFamilies();
        // apply() updates the in-memory preferences before it returns, so receivers of the
        // broadcast already read the new catalogue.
        prefs(context).edit().putString(CATALOGUE, families.toString()).putLong(FETCHED_AT, System.currentTimeMillis()).apply();
        BroadcastMessageHelper.sendBroadcastMessage(BroadcastMessageHelper.BROADCAST_LOADING_STICKER);
    }

    /** Fetches the catalogue in the background. */
    public static void retrieveStickersFromServer(final Context context) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    loadStickersFromServer(context);
                } catch (IOException | BusinessException e) {
                    // A failure is only logged: no broadcast is sent and the fetch time is
                    // unchanged, so isStale answers as before.
                    Log.e("StickersManager", "catalogue not fetched", e);
                }
            }
        });
    }

    public static void downloadStickerGif(Context context, Sticker sticker, Runnable onSuccess, Runnable onFailure) {
        download(context, sticker, false, onSuccess, onFailure);
    }

    public static void downloadStickerSound(Context context, Sticker sticker, Runnable onSuccess, Runnable onFailure) {
        download(context, sticker, true, onSuccess, onFailure);
    }

    /** Downloads the file once; the callbacks come on the UI thread. */
    private static void download(Context context, final Sticker sticker, final boolean sound,
                                 final Runnable onSuccess, final Runnable onFailure) {
        // FileStorageManager picks the target file from the sticker and from whether the sound is
        // wanted.
        final File file = FileStorageManager.getStickerFile(context, sticker, sound);
        // A Handler on the main looper lets this be called from any thread while the callbacks
        // still run on the UI thread.
        final Handler main = new Handler(Looper.getMainLooper());
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An existing file counts as downloaded, so onSuccess comes without a network
                    // call.
                    if (!file.exists()) {
                        DataHandler.download(sound ? sticker.getSoundUrl() : sticker.getGifUrl(), file);
                    }
                    // Either callback may be null and is then skipped; only an IOException leads
                    // to onFailure.
                    if (onSuccess != null) {
                        main.post(onSuccess);
                    }
                } catch (IOException e) {
                    Log.e("StickersManager", "not downloaded: " + sticker.getEm(), e);
                    if (onFailure != null) {
                        main.post(onFailure);
                    }
                }
            }
        });
    }
}
