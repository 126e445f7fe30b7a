/*
 * Takes the install referrer from an incoming broadcast and splits off an optional publisher id
 * after a colon. On the first run only, it stores both values in the shared manager preferences,
 * rebroadcasts them under the "referrer" action and clears the first-time flag, so later
 * broadcasts change nothing.
 */
package com.alratec.managersdk.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alratec.managersdk.ManagerPreferences;
import com.alratec.managersdk.OctopusApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CampaignReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String rawReferrer = intent.getStringExtra("referrer");
		String referrer;
		String publisherId = "";
		
		ManagerPreferences preferencesManager = OctopusApplication.getInstance().getPreferences();

		if (rawReferrer != null) {
			referrer = rawReferrer;
			if (rawReferrer.contains(":")) {
				// With limit -1 trailing empty fields are kept, so "camp:" gives publisher id "".
				// With more colons only the second field is used, e.g. "x:42:y" gives referrer "x"
				// and publisher "42".
				String[] splitString = rawReferrer.split(":", -1);
				referrer = splitString[0];
				publisherId = splitString[1];
			}
			if (preferencesManager.isFirstTime()) {
				String acString = ".*ac\\*.*";
				Pattern acPattern = Pattern.compile(acString);
				Matcher acMatcher = acPattern.matcher(referrer);

				// The pattern matches whenever "ac*" appears anywhere, and only its first
				// occurrence is removed, e.g. "ac*camp" is stored as "camp".
				if (acMatcher.lookingAt()) {
					referrer = referrer.replaceFirst("ac\\*", "");
					preferencesManager.setCpaReferrer(referrer);
					preferencesManager.setPublisherId(publisherId);
				} else {
					preferencesManager.setCpaReferrer(referrer);
					preferencesManager.setPublisherId(publisherId);
				}
				sendBroadcastReferrer(context, referrer, publisherId);
				// Cleared only after storing and rebroadcasting, so this whole block runs once.
				preferencesManager.setFirstTime(false);
			}
		}
	}
	
	private void sendBroadcastReferrer(Context ctx, String reffererValue,
			String pubisherValue) {
		Intent refBroadcast = new Intent("referrer");
		refBroadcast.putExtra("ref", reffererValue);
		refBroadcast.putExtra("pub", pubisherValue);
		ctx.sendBroadcast(refBroadcast);
	}

}
