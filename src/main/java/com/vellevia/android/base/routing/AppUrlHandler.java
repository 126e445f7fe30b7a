/*
 * Turns an app link into a screen change through ActivitiesRouter, using the one shared instance
 * that get returns.
 */
package com.vellevia.android.base.routing;

import android.app.Activity;
import android.net.Uri;

/**
 * Follows the app's own links (vellevia://…) that messages carry.
 */
public class AppUrlHandler {

    private static final AppUrlHandler INSTANCE = new AppUrlHandler();

    public static AppUrlHandler get() {
        return INSTANCE;
    }

    /** vellevia://store, vellevia://faq, vellevia://conversation?threadId=…; others are ignored. */
    public void gotoUrl(String url, Activity activity) {
        Uri uri = Uri.parse(url);
        // Only the host is compared; the scheme is not checked.
        if ("store".equals(uri.getHost())) {
            ActivitiesRouter.gotoStore(activity);
        } else if ("faq".equals(uri.getHost())) {
            ActivitiesRouter.gotoFaq(activity);
        } else if ("conversation".equals(uri.getHost()) && uri.getQueryParameter("threadId") != null) {
            ActivitiesRouter.gotoSingleConversation(activity, uri.getQueryParameter("threadId"), null);
        }
    }
}
