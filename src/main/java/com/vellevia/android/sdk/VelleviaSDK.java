package com.vellevia.android.sdk;

import android.content.Context;

import com.vellevia.sdk.R;

/**
 * Entry point of the SDK for a screen: its brand colour.
 */
public class VelleviaSDK {

    private final Context mContext;

    private VelleviaSDK(Context context) {
        mContext = context;
    }

    public static VelleviaSDK with(Context context) {
        return new VelleviaSDK(context);
    }

    public int getDefaultColor() {
        return mContext.getResources().getColor(R.color.vellevia_default_color);
    }
}
