package com.vellevia.android.base;

import com.alratec.managersdk.OctopusApplication;
import com.alratec.managersdk.sync_adapter.SyncUtils;

/**
 * The application: keeps the network state current and sets up the manager sync account.
 */
public class VelleviaApplication extends OctopusApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityReceiver.register(this);
        SyncUtils.createManagerSyncAccount(this);
    }
}
