package com.alratec.managersdk;

import android.app.Application;

/**
 * Application base of the manager SDK: the running application, reachable without a Context.
 */
public class OctopusApplication extends Application {

    private static OctopusApplication sInstance;

    public static OctopusApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public ManagerPreferences getPreferences() {
        return ManagerPreferences.getInstance(this);
    }
}
