package com.alratec.managersdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Persisted state of the manager SDK: sync setup, the content authority and the install
 * referrer. Every instance reads and writes the same preferences file.
 */
public class ManagerPreferences {

    public static final String PREFS_NAME = "ManagerPreferences";
    private static final String SYNC_SETUP_COMPLETED = "ManagerPreferences.SYNC_SETUP_COMPLETED";
    private static final String STUB_CONTENT_AUTHORITY = "ManagerPreferences.STUB_CONTENT_AUTHORITY";
    private static final String SYNC_PERIODIC_FREQUENCY = "ManagerPreferences.SYNC_PERIODIC_FREQUENCY";
    private static final String EXTERNAL_PACKAGE_NAME = "ManagerPreferences.EXTERNAL_PACKAGE_NAME";
    private static final String FIRST_TIME = "ManagerPreferences.FIRST_TIME";
    public static final String CPA_REFERRER = "ManagerPreferences.CPA_REFERRER";
    public static final String PUBLISHER_ID = "ManagerPreferences.PUBLISHER_ID";
    /** One day, in seconds. */
    private static final long DEFAULT_SYNC_PERIODIC_FREQUENCY = 24 * 60 * 60;

    private final SharedPreferences mPrefs;

    public static ManagerPreferences getInstance(Context context) {
        return new ManagerPreferences(context);
    }

    private ManagerPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getSyncSetupComleted() {
        return mPrefs.getBoolean(SYNC_SETUP_COMPLETED, false);
    }

    public void setSyncSetupCompleted(boolean value) {
        mPrefs.edit().putBoolean(SYNC_SETUP_COMPLETED, value).apply();
    }

    public void setStubContentAuthority(String authority) {
        mPrefs.edit().putString(STUB_CONTENT_AUTHORITY, authority).apply();
    }

    /** Never null: "" when no authority is stored. */
    public String getStubContentAuthority() {
        String authority = mPrefs.getString(STUB_CONTENT_AUTHORITY, null);
        return authority != null ? authority : "";
    }

    /** The period of the manager sync, in seconds. */
    public long getSyncPeriodicFrequency() {
        return mPrefs.getLong(SYNC_PERIODIC_FREQUENCY, DEFAULT_SYNC_PERIODIC_FREQUENCY);
    }

    /** The package that hosts the manager service; null for this app. */
    public String getExternalPackageName() {
        return mPrefs.getString(EXTERNAL_PACKAGE_NAME, null);
    }

    public boolean isFirstTime() {
        return mPrefs.getBoolean(FIRST_TIME, true);
    }

    public void setFirstTime(boolean value) {
        mPrefs.edit().putBoolean(FIRST_TIME, value).apply();
    }

    public void setCpaReferrer(String referrer) {
        mPrefs.edit().putString(CPA_REFERRER, referrer).apply();
    }

    public void setPublisherId(String publisherId) {
        mPrefs.edit().putString(PUBLISHER_ID, publisherId).apply();
    }
}
