/*
 * A singleton over a private SharedPreferences file named after the package, holding two boolean
 * flags. One marks that an event was sent (default false) and the other whether to show an ad
 * (default true). Writes use apply, so they reach disk asynchronously.
 */
package com.vellevia.android.Application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class VelleviaPreferences {
	
	private final SharedPreferences mPrefs;
	private static VelleviaPreferences sInstance;
	private static String mPrefsName;

	private static final String VELLEVIA_EVENT_SENT = "VelleviaPreferences.VELLEVIA_EVENT_SENT";
	private static final String SHOW_AD = "VelleviaPreferences.SHOW_AD";


	
	
	public static synchronized VelleviaPreferences getInstance(Context context) {
		// The name must be known before the instance opens its preferences file
		mPrefsName = context.getPackageName() + "VelleviaPreferences";
		// The name is recomputed on every call, but the file is opened only on the first call;
		// later names are only logged.
		if (sInstance == null) {
			sInstance = new VelleviaPreferences(context);
		}
		Log.d("VelleviaPreferences", "preferences: "+mPrefsName);
		return sInstance;
	}

	private VelleviaPreferences(Context context) {
		mPrefs = context.getSharedPreferences(mPrefsName, Context.MODE_PRIVATE);
	}

	// --------------------------------
	// Standart interface 
	// --------------------------------
	public void setVelleviaEventSent(boolean value){
		mPrefs.edit().putBoolean(VELLEVIA_EVENT_SENT,value).apply();
	}
	
	public boolean hasVelleviaEventSent(){
		return mPrefs.getBoolean(VELLEVIA_EVENT_SENT, false);
	}

	public void setShowAd(boolean value){
		mPrefs.edit().putBoolean(SHOW_AD,value).apply();
	}

	public boolean isShowedAd(){
		return mPrefs.getBoolean(SHOW_AD, true);
	}

}
