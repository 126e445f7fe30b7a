package com.vellevia.android.base;

import com.alratec.managersdk.OctopusApplication;
import com.alratec.managersdk.sync_adapter.SyncUtils;
import com.vellevia.android.BuildConfig;

/**
 * The application: keeps the network state current and sets up the manager sync account.
 */
public class VelleviaApplication extends OctopusApplication {

    /** True when the app talks to a test server: debug builds do. */
    public static boolean isApiTest() {
        return BuildConfig.DEBUG;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ConnectivityReceiver.register(this);
        SyncUtils.createManagerSyncAccount(this);
    }
}
