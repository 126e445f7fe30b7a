/*
 * Sets up a sync account with periodic sync for the content authority named in the manifest
 * meta-data, and lets the period be changed later. createManagerSyncAccount looks up the
 * authority, caches it in preferences and builds the account from two string resources. It applies
 * the sync settings only when the account is newly added. updateFrequency reads the cached
 * authority back and re-registers the periodic sync with the same extras and a new period. Both
 * methods share the static fields, and prefs is set by whichever of them runs first.
 */
package com.alratec.managersdk.sync_adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.alratec.managersdk.ManagerPreferences;
import com.alratec.managersdk.R;
import com.alratec.managersdk.Utils;

public class SyncUtils {

	public static String mAuthority;
	private static String mAccountType ="";
	private static String mAccountName ="";
	private static String mContentAuthority ="";
	public static final String SYNC_IDENTIFICATION_EXTRA = "syncIdentifier:";
	private static final String MANIFEST_AUTHORITY = "ManagerContentProviderAuthority";
	private static ManagerPreferences prefs;

	public static void createManagerSyncAccount(Context context) {
		
		prefs = ManagerPreferences.getInstance(context);
		boolean newAccount = false;
		boolean setupCompleted = prefs.getSyncSetupComleted();
		
	 	try {
	 		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA);
			// A missing meta-data bundle throws NullPointerException, which is caught, so any
			// authority stored on an earlier run stays in preferences.
			mAuthority = ai.metaData.getString(MANIFEST_AUTHORITY);
			prefs.setStubContentAuthority(mAuthority);
	 	} catch (PackageManager.NameNotFoundException e) {

	 	 e.printStackTrace();
	 	} catch(NullPointerException e){
	 	
	 	 e.printStackTrace();
	 	}
		
		mAccountName = context.getResources().getString(R.string.app_name);
		mAccountType = context.getResources().getString(R.string.manager_account_type);
		// Read back from preferences instead of mAuthority, so a value stored earlier still
		// applies when the lookup above failed.
		mContentAuthority = prefs.getStubContentAuthority();
	
		Account newAccountAccount = SyncAccountService.getAccount(mAccountName, mAccountType);
		AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
		if (accountManager != null) {
			// addAccountExplicitly returns false when the account already exists, so the sync
			// settings below are applied only once per account.
			if (accountManager.addAccountExplicitly(newAccountAccount, null, null)) {
				if (!mContentAuthority.isEmpty()) {
					try {
						ContentResolver.setIsSyncable(newAccountAccount, mContentAuthority, 1);
						ContentResolver.setSyncAutomatically(newAccountAccount, mContentAuthority, true);
						long frequency;
						Bundle b = new Bundle();
						frequency = prefs.getSyncPeriodicFrequency();
						Log.d("SyncUtils", "init frequency: "+String.valueOf(frequency));
						// The key is the prefix plus the account name. updateFrequency builds the
						// same bundle, so its addPeriodicSync replaces this periodic sync instead
						// of adding a second one.
						b.putBoolean(SYNC_IDENTIFICATION_EXTRA + mAccountName,true);
						ContentResolver.addPeriodicSync(newAccountAccount, mContentAuthority, b, frequency);

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				newAccount = true;
			}
		}
		// The service is started on every call, whether or not the account was new.
		Utils.startManagerService(context, prefs.getExternalPackageName());
		// After this call the flag is always true; the condition only skips the write when the
		// flag already was true.
		if (newAccount || !setupCompleted){
			prefs.setSyncSetupCompleted(true);
		}
	}
	/**
	 * The period is in seconds, as addPeriodicSync expects. Any failure is caught and only
	 * printed, leaving the old period in place.
	 */
	public static void updateFrequency(Context context, long frequency){
		try{
			if (prefs == null) {prefs = ManagerPreferences.getInstance(context);}
			mAccountName = context.getResources().getString(R.string.app_name);
			mAccountType = context.getResources().getString(R.string.manager_account_type);
			mContentAuthority= prefs.getStubContentAuthority();
			Account acc = SyncAccountService.getAccount(mAccountName, mAccountType);
			Bundle b = new Bundle();
			b.putBoolean(SYNC_IDENTIFICATION_EXTRA + mAccountName,true);
			ContentResolver.addPeriodicSync(acc, mContentAuthority, b, frequency);

			Log.d("SyncUtils", "update frequency: "+String.valueOf(frequency));
		}catch (Exception e){
			e.printStackTrace();
		}

	}	
	
}
