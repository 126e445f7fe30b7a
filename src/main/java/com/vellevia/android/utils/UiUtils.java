package com.vellevia.android.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Layout helpers. Screens are designed on a grid 640 units wide; a length in those units is
 * scaled to the pixels of the device's width.
 */
public class UiUtils {

    private static final float DESIGN_WIDTH = 640f;

    public static int toAndroidLength(Context context, int designUnits) {
        return Math.round(designUnits * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }

    /** Sets the typeface, the scaled text size and the colour. */
    public static void fixFont(TextView textView, Typeface typeface, int designSize, int colorResId, Context context) {
        textView.setTypeface(typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toAndroidLength(context, designSize));
        textView.setTextColor(context.getResources().getColor(colorResId));
    }
}
