package com.vellevia.android.sdk;

import android.app.Activity;

import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.models.LightContact;

public class SDKHelper {

    /** Opens the store to send a vellevia to the recipient (null for one on an external app). */
    public static void gotoStore(Activity activity, LightContact recipientOrNull) {
        ActivitiesRouter.gotoStore(activity);
    }
}
