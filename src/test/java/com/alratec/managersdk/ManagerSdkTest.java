/*
 * Checks two start-up duties of the manager SDK under Robolectric. First, an install-referrer
 * broadcast is parsed into a stored referrer and publisher id and passed on as a single "referrer"
 * broadcast. Second, application start creates a sync account with one daily periodic sync and
 * starts ManagerService. Every test reads its results from the shared Robolectric application: its
 * SharedPreferences, the broadcasts it sent and the shadow content resolver.
 */
package com.alratec.managersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.PeriodicSync;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alratec.managersdk.sync_adapter.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerSdkTest {

    /**
     * The sync authority the tests use to look up the account's periodic syncs and sync state.
     * Looking up any other authority would return no syncs.
     */
    private static final String AUTHORITY = "com.vellevia.android.managersdk.provider";

    private final Application app = RuntimeEnvironment.getApplication();

    private void deliverReferrer(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // Idling the main looper delivers the broadcast to its receiver before the test reads the
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long referrerBroadcasts() {
        // Counts only the SDK's rebroadcasts, which are told apart from the incoming install
        // broadcast by their action "referrer".
        return shadowOf(app).getBroadcastIntents().stream().filter(i -> "referrer".equals(i.getAction())).count();
    }

    private SharedPreferences stored() {
        return app.getSharedPreferences(ManagerPreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Test
    public void installReferrerIsStoredWithoutAcMarkAndRebroadcastOnce() {
        // Traced through the assertions: "xac*y:42" splits at the colon into "xac*y" and "42", and
        // dropping "ac*" leaves "xy" as the stored referrer.
        deliverReferrer("xac*y:42");
        assertEquals("xy", stored().getString(ManagerPreferences.CPA_REFERRER, null));
        assertEquals("42", stored().getString(ManagerPreferences.PUBLISHER_ID, null));
        Intent rebroadcast = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "referrer".equals(i.getAction())).findFirst().get();
        assertEquals("xy", rebroadcast.getStringExtra("ref"));
        assertEquals("42", rebroadcast.getStringExtra("pub"));

        // A second referrer must neither overwrite the stored one nor cause a second rebroadcast.
        deliverReferrer("other:7");
        assertEquals("xy", stored().getString(ManagerPreferences.CPA_REFERRER, null));
        assertEquals(1, referrerBroadcasts());
    }

    @Test
    public void referrerWithoutAcMarkOrPublisherIsStoredAsItIs() {
        deliverReferrer("campaign");
        assertEquals("campaign", stored().getString(ManagerPreferences.CPA_REFERRER, null));
        // Without a colon, the publisher id is stored as an empty string rather than left absent.
        assertEquals("", stored().getString(ManagerPreferences.PUBLISHER_ID, null));
    }

    @Test
    public void referrerEndingWithAColonIsStoredWithAnEmptyPublisher() {
        deliverReferrer("campaign:");
        assertEquals("campaign", stored().getString(ManagerPreferences.CPA_REFERRER, null));
        assertEquals("", stored().getString(ManagerPreferences.PUBLISHER_ID, null));
        // A trailing colon gives the same result as no colon, and there is still exactly one
        // rebroadcast.
        assertEquals(1, referrerBroadcasts());
    }

    @Test
    public void applicationStartCreatesTheManagerAccountWithItsPeriodicSync() {
        // The account is named by the app name and typed by the manager account type. Robolectric
        // has already run application start, so the account must exist by now.
        Account account = new Account(app.getString(R.string.app_name), app.getString(R.string.manager_account_type));
        assertEquals(1, AccountManager.get(app).getAccountsByType(account.type).length);
        List<PeriodicSync> syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertEquals(1, syncs.size());
        // 24 * 60 * 60 = 86400 seconds, which is one day.
        assertEquals(24 * 60 * 60, syncs.get(0).period);
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertTrue(ManagerPreferences.getInstance(app).getSyncSetupComleted());

        // Application start also starts ManagerService, and running its start command requests
        // exactly one sync.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ManagerService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ManagerService.class, started).create().startCommand(0, 1);
        assertTrue(ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests == 1);

        // updateFrequency replaces the period rather than adding a second periodic sync: there is
        // still one entry, now 600 seconds.
        SyncUtils.updateFrequency(app, 600);
        syncs = ContentResolver.getPeriodicSyncs(account, AUTHORITY);
        assertEquals(1, syncs.size());
        assertEquals(600, syncs.get(0).period);
    }

    @Test
    public void existingAccountKeepsItsSyncSettings() {
        Account account = new Account(app.getString(R.string.app_name), app.getString(R.string.manager_account_type));
        // Removes the periodic sync and then creates the account again. The periodic sync stays
        // missing, which shows that an existing account keeps its sync settings.
        ContentResolver.removePeriodicSync(account, AUTHORITY,
                ContentResolver.getPeriodicSyncs(account, AUTHORITY).get(0).extras);
        SyncUtils.createManagerSyncAccount(app);
        assertTrue(ContentResolver.getPeriodicSyncs(account, AUTHORITY).isEmpty());
        assertTrue(ManagerPreferences.getInstance(app).getSyncSetupComleted());
    }
}
