package com.vellevia.android.base;

import android.content.Context;

import com.vellevia.android.BuildConfig;

/**
 * The app's configuration: where its server is. The base URL points at this machine and may be
 * changed at run time.
 */
public class ApplicationConfiguration {

    private static volatile String sBaseUrl = "http://127.0.0.1:8080/";
    private static final ApplicationConfiguration INSTANCE = new ApplicationConfiguration();

    public static ApplicationConfiguration get(Context context) {
        return INSTANCE;
    }

    /** Whether vellevias can be sent to contacts on external apps. */
    public boolean isExternalApplicationsSupported() {
        return true;
    }

    /** Which app this build is: its flavour. */
    public String getAppToken() {
        return BuildConfig.FLAVOR;
    }

    public static String getBaseUrl() {
        return sBaseUrl;
    }

    public static String getContestUrl() {
        return sBaseUrl + "contest";
    }

    /** A URL ending in "/". */
    public static void setBaseUrl(String baseUrl) {
        sBaseUrl = baseUrl;
    }
}
