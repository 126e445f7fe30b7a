/*
 * Starts app-wide services when the process starts and tracks whether any activity is visible.
 * onCreate runs the parent setup first, then registers the connectivity receiver, which reads the
 * current network state at once. It then installs a lifecycle callback that counts started
 * activities and stores the minimized flag, and finally creates the manager sync account.
 */
package com.vellevia.android.base;

import android.app.Activity;
import android.os.Bundle;

import com.alratec.managersdk.OctopusApplication;
import com.alratec.managersdk.sync_adapter.SyncUtils;
import com.vellevia.android.BuildConfig;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;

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
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                // When starts and stops pair up, the count is at least 1 after a start, so this
                // stores false.
                VelleviaSharedPreferences.setMinimized(++started == 0);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // With two activities started (count 2), the first stop leaves 1 and stores false;
                // the second leaves 0 and stores true.
                VelleviaSharedPreferences.setMinimized(--started == 0);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        SyncUtils.createManagerSyncAccount(this);
    }
}
