/*
 * Lists every sticker and sound family and opens a tapped one in a fragment, rebuilding the list
 * whenever a sticker-loading or purchase broadcast arrives. The fragments call back into the
 * public methods to play, buy and send: a send checks the family's premium and purchase state, may
 * run the billing purchase, downloads the GIF or WAV file, then hands it to Messenger through a
 * FileProvider URI. The billing service is rebuilt with the families' prices on every list
 * refresh, so its price table follows the latest families.
 */
package com.vellevia.android.fbmvideo;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.android.billing.BillingService;
import com.android.billing.SkuDetails;
import com.vellevia.android.R;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.base.localstorage.FileStorageManager;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.fbmvideo.fragments.StickerFamilyFragment;
import com.vellevia.android.fbmvideo.utils.SoundPlayer;
import com.vellevia.android.sdk_mplus.GuestManager;
import com.vellevia.android.stickers.StickersManager;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.stickers.models.StickerFamily;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sticker store of this build: lists the sticker and sound families and opens the one tapped.
 * Stickers and sounds are sent to Messenger as shared files; premium families are bought through
 * the store's billing.
 */
public class VelleviaForMessengerActivity extends FragmentActivity {

    public enum CHANNEL {
        FB_MESSENGER
    }

    /**
     * Package the share intent is restricted to, so only Messenger can receive the file.
     */
    public static final String MESSENGER_PACKAGE = "com.facebook.orca";
    /**
     * getUriForFile fails when no provider with this authority is declared for the app.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.vellevia.android.fileprovider";

    /**
     * Kept in the same order as the adapter's names, so a list position indexes straight into it.
     */
    private final ArrayList<StickerFamily> families = new ArrayList<>();
    private ArrayAdapter<String> familiesAdapter;
    /**
     * Replaced on each showFamilies call; the first is made during onCreate.
     */
    private BillingService billing;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only refreshes the list while
     * the activity lives.
     */
    private final BroadcastReceiver familiesChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showFamilies();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_19_fbmess_store);
        familiesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.store_families);
        list.setAdapter(familiesAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openFamily(families.get(position));
            }
        });
        IntentFilter changes = new IntentFilter(BroadcastMessageHelper.BROADCAST_LOADING_STICKER);
        changes.addAction(BroadcastMessageHelper.STICKER_PURCHASE_STATUS_CHANGED);
        registerReceiver(familiesChanged, changes);
        showActionBarOnlyLogo();
        // Shows what is stored locally at once; a server refresh is asked for only when
        // StickersManager reports the stored data as stale.
        showFamilies();
        if (StickersManager.isStale(this)) {
            StickersManager.retrieveStickersFromServer(this);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(familiesChanged);
        // Stops any sound preview so it does not keep playing after the store closes.
        SoundPlayer.stopPlayer();
        super.onDestroy();
    }

    private void showFamilies() {
        // Both lists are cleared and refilled together to keep the position-to-family mapping
        // intact.
        families.clear();
        families.addAll(StickersManager.getAllFamilies(this, StickersManager.STICKERS_TYPE.ALL));
        Map<String, String> prices = new HashMap<>();
        familiesAdapter.clear();
        for (StickerFamily family : families) {
            familiesAdapter.add(family.getFamilyName());
            // Families with no price are left out of the map given to billing.
            if (family.getPrice() != null) {
                prices.put(family.getProductId(), family.getPrice());
            }
        }
        billing = new BillingService(prices);
    }

    private void openFamily(StickerFamily family) {
        // Stacks the family screen over the list in store_container; back pops it, with the family
        // id as the back-stack name.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.store_container, StickerFamilyFragment.newInstance(this, family))
                .addToBackStack(family.getFamilyId())
                .commit();
    }

    public void showActionBarOnlyTitle(String title) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public void showActionBarOnlyLogo() {
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setLogo(R.drawable.vellevia_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    /** Starts a guest session on the server, then runs onDone. */
    public void loginAsGuest(final Runnable onDone, boolean showProgress) {
        // The dialog is indeterminate and made only when asked; a null dialog is skipped on
        // dismiss.
        final ProgressDialog waiting = showProgress ? ProgressDialog.show(this, null, getString(R.string.please_wait), true) : null;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs off the UI thread; a failure is only logged, so onDone still runs with
                    // no guest session stored.
                    GuestManager.setGuestSession(VelleviaForMessengerActivity.this, DataHandler.guestLogin());
                } catch (Exception e) {
                    android.util.Log.e("VelleviaForMessenger", "no guest session", e);
                }
                // Returns to the UI thread to dismiss the dialog and run onDone.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (waiting != null) {
                            waiting.dismiss();
                        }
                        onDone.run();
                    }
                });
            }
        });
    }

    /** The store's price of each family's product, by product id. */
    public HashMap<String, SkuDetails> retrievePrices(List<StickerFamily> families) {
        // Collects each family's product id, duplicates included, and asks billing for all of them
        // in one query.
        List<String> productIds = new ArrayList<>();
        for (StickerFamily family : families) {
            productIds.add(family.getProductId());
        }
        // Uses the billing service made by the latest showFamilies call.
        return billing.querySkuDetails(productIds);
    }

    /** Buys a premium family; the callbacks run on the UI thread. */
    public void purchaseFlowIfNeeded(final StickerFamily family, final Runnable onSuccess, final Runnable onError,
                                     Runnable onAlreadyOwned) {
        // Ownership known either to billing or to the local record skips the purchase and runs
        // onAlreadyOwned.
        if (billing.isOwned(family.getProductId()) || StickersManager.isPurchasedFamily(this, family.getFamilyId())) {
            onAlreadyOwned.run();
            return;
        }
        billing.launchPurchaseFlow(family.getProductId(), new BillingService.PurchaseListener() {
            @Override
            public void onPurchased(String productId) {
                // Records the purchase locally before onSuccess, so later sends find the family
                // bought without asking billing.
                StickersManager.setPurchasedFamily(VelleviaForMessengerActivity.this, family.getFamilyId());
                onSuccess.run();
            }

            @Override
            public void onNotPaid(String productId) {
                onError.run();
            }
        });
    }

    /** itemType: "soundFamilies" or "stickerFamilies". */
    public void showAlreadyOwnedDialog(String itemType) {
        // Any value other than "soundFamilies", null included, shows the stickers message.
        new AlertDialog.Builder(this)
                .setMessage("soundFamilies".equals(itemType) ? R.string.store_already_owned_sounds : R.string.store_already_owned_stickers)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void playSound(View button, final Sticker sticker) {
        // The sound is fetched first if needed, then played through SoundPlayer, which stops any
        // sound already playing; no failure callback is given for the download.
        StickersManager.downloadStickerSound(this, sticker, new Runnable() {
            @Override
            public void run() {
                SoundPlayer.play(FileStorageManager.getStickerFile(VelleviaForMessengerActivity.this, sticker, true));
            }
        }, null);
    }

    /** Shares the sticker's GIF with Messenger; onDone, when given, runs once it is handed over. */
    public void sendSticker(CHANNEL channel, Sticker sticker, Runnable onFailure, Runnable onDone) {
        send(sticker, false, onFailure, onDone);
    }

    public void sendSound(CHANNEL channel, Sticker sticker, Runnable onFailure, Runnable onDone) {
        send(sticker, true, onFailure, onDone);
    }

    /**
     * Shares the sticker's GIF or sound once its family is free or bought (as the family screen's
     * button tells them apart). An unbought premium family goes through the purchase first and is
     * shared only once it is paid; otherwise onFailure, when given, runs and nothing is shared.
     */
    private void send(final Sticker sticker, final boolean sound, final Runnable onFailure, final Runnable onDone) {
        // The last step of every path that ends in a send.
        final Runnable share = new Runnable() {
            @Override
            public void run() {
                share(FileStorageManager.getStickerFile(VelleviaForMessengerActivity.this, sticker, sound),
                        sound ? "audio/wav" : "image/gif", onDone);
            }
        };
        // Fetches the file, then runs share; onFailure is handed to the download as given, null
        // included.
        Runnable download = new Runnable() {
            @Override
            public void run() {
                if (sound) {
                    StickersManager.downloadStickerSound(VelleviaForMessengerActivity.this, sticker, share, onFailure);
                } else {
                    StickersManager.downloadStickerGif(VelleviaForMessengerActivity.this, sticker, share, onFailure);
                }
            }
        };
        // Wraps onFailure so the callers may pass null.
        Runnable failed = new Runnable() {
            @Override
            public void run() {
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        };
        StickerFamily family = StickersManager.getFamily(this, sticker.getFamilyId());
        // A sticker whose family is not stored locally fails at once.
        if (family == null) {
            failed.run();
        } else if (!family.isPremium() || family.isPurchased() || StickersManager.isPurchasedFamily(this, family.getFamilyId())) {
            download.run();
        } else {
            // download is passed for both success and already-owned, so a family billing reports
            // as owned is sent without a new purchase.
            purchaseFlowIfNeeded(family, download, failed, download);
        }
    }

    private void share(File file, String type, Runnable onDone) {
        // setPackage limits the intent to Messenger; the read-URI flag lets it open the file
        // through the FileProvider.
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setPackage(MESSENGER_PACKAGE)
                .setType(type)
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, file))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.store_no_messenger, Toast.LENGTH_LONG).show();
        }
        // onDone runs whether or not Messenger opened.
        if (onDone != null) {
            onDone.run();
        }
    }
}
