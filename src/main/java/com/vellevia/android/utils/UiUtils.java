package com.vellevia.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

/**
 * Layout helpers. Screens are designed on a grid 640 units wide; a length in those units is
 * scaled to the pixels of the device's width.
 */
public class UiUtils {

    private static final float DESIGN_WIDTH = 640f;
    private static final float DESIGN_HEIGHT = 960f;

    public static int toAndroidLength(Context context, int designUnits) {
        return Math.round(designUnits * context.getResources().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }

    public static int toAndroidLength(int designUnits) {
        return Math.round(designUnits * Resources.getSystem().getDisplayMetrics().widthPixels / DESIGN_WIDTH);
    }

    public static int toAndroidHeightLength(int designUnits) {
        return Math.round(designUnits * Resources.getSystem().getDisplayMetrics().heightPixels / DESIGN_HEIGHT);
    }

    public static int toAndroidHeightLength(Context context, int designUnits) {
        return Math.round(designUnits * context.getResources().getDisplayMetrics().heightPixels / DESIGN_HEIGHT);
    }

    /** Integer.MIN_VALUE leaves that side as it is. */
    public static void fixViewSize(View view, int designWidth, int designHeight) {
        if (designWidth != Integer.MIN_VALUE) {
            view.getLayoutParams().width = toAndroidLength(designWidth);
        }
        if (designHeight != Integer.MIN_VALUE) {
            view.getLayoutParams().height = toAndroidLength(designHeight);
        }
    }

    public static void fixPositionMargin(View view, int designTop, int designLeft, int designRight, int designBottom) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(toAndroidLength(designLeft),
                toAndroidLength(designTop), toAndroidLength(designRight), toAndroidLength(designBottom));
    }

    public static void fixPositionTopLeft(View view, int designTop, int designLeft) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = toAndroidLength(designTop);
        params.leftMargin = toAndroidLength(designLeft);
    }

    /** Starts the animation after delayMs, running durationMs. */
    public static void animate(ViewPropertyAnimator animator, int delayMs, int durationMs) {
        animator.setStartDelay(delayMs).setDuration(durationMs).start();
    }

    public static void fixViewSizeAndMarginTopAndLeft(View view, int designWidth, int designHeight, int designTop, int designLeft) {
        fixViewSize(view, designWidth, designHeight);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = toAndroidLength(designTop);
        params.leftMargin = toAndroidLength(designLeft);
    }

    /** Sets the right margin, in pixels. */
    public static void fixPositionRight(View view, int px) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).rightMargin = px;
    }

    public static int getDeviceWidth(Activity activity) {
        return activity.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeight(Activity activity) {
        return activity.getResources().getDisplayMetrics().heightPixels;
    }

    /** Sets the typeface, the scaled text size and the colour. */
    public static void fixFont(TextView textView, Typeface typeface, int designSize, int colorResId, Context context) {
        textView.setTypeface(typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, toAndroidLength(context, designSize));
        textView.setTextColor(context.getResources().getColor(colorResId));
    }
}
