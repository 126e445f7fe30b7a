package com.alratec.managersdk;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.alratec.managersdk.sync_adapter.SyncAccountService;

/**
 * The manager service: requests a sync of the manager account on the stored content authority.
 */
public class ManagerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String authority = ManagerPreferences.getInstance(this).getStubContentAuthority();
        if (!authority.isEmpty()) {
            Bundle extras = new Bundle();
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(SyncAccountService.getAccount(getString(R.string.app_name),
                    getString(R.string.manager_account_type)), authority, extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
