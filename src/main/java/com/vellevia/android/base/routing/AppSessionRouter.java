package com.vellevia.android.base.routing;

import android.app.Activity;
import android.content.Intent;

import com.vellevia.android.MainActivity;

import org.json.JSONObject;

/**
 * Brings the main screen back on one of its tabs, with arguments for it.
 */
public class AppSessionRouter {

    public static void start(Activity from, String tab, JSONObject args) {
        from.startActivity(new Intent(from, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(MainActivity.EXTRA_TAB, tab)
                .putExtra(MainActivity.EXTRA_ARGS, args.toString()));
    }
}
