/*
 * Draws a button from a centred label and a centred indeterminate spinner, and swaps one for the
 * other while work runs. The activated state carries the mode: startProgress clears it,
 * stopProgress sets it, and the background built by setBackgroundColors shows its progress colour
 * while it is cleared. setButtonWithRadius must run before setBackgroundColors, since the corner
 * radius is read when the coloured drawables are made. A separate touchable flag, set by
 * removeOnTouchEvent and enableOnTouchEvent, blocks touches whether or not the spinner runs.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.utils.UiUtils;

/**
 * A button whose label gives way to a spinner while its work runs. The label is the layout's
 * android:text.
 */
public class ButtonWithProgressStatus extends RelativeLayout {

    public enum CORNER_TYPES {
        ALL_CORNERS_5dp
    }

    private final TextView label;
    private final ProgressBar progress;
    private boolean touchable = true;
    private float cornerRadius;

    public ButtonWithProgressStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is read from the layout, so index 0 of the array is that attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence text = a.getText(0);
        a.recycle();
        label = new TextView(context);
        label.setText(text);
        label.setGravity(Gravity.CENTER);
        LayoutParams centered = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        centered.addRule(CENTER_IN_PARENT);
        addView(label, centered);
        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        // Stays GONE until startProgress; both views are centred, so the spinner takes the label's
        // place.
        progress.setVisibility(View.GONE);
        LayoutParams spinner = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinner.addRule(CENTER_IN_PARENT);
        addView(progress, spinner);
        setClickable(true);
        // Activated marks the idle mode that the background's state list relies on.
        setActivated(true);
    }

    public void fixTextViewFormat(int designSize, Typeface typeface, int colorResId) {
        label.setTypeface(typeface);
        // UiUtils converts the design size to pixels, so the text size unit here is px.
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(getContext(), designSize));
        label.setTextColor(getResources().getColor(colorResId));
    }

    /** inSp: the size is in sp rather than in design units. */
    public void fixTextViewFormat(boolean inSp, int size, Typeface typeface, int colorResId) {
        if (inSp) {
            label.setTypeface(typeface);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            label.setTextColor(getResources().getColor(colorResId));
        } else {
            fixTextViewFormat(size, typeface, colorResId);
        }
    }

    /** The background colour, and the one shown while pressed. */
    public void setBackgroundColors(int normalColorResId, int pressedColorResId) {
        setBackgroundColors(normalColorResId, pressedColorResId, normalColorResId);
    }

    /** The background colour, the one shown while pressed, and the one while the spinner runs. */
    public void setBackgroundColors(int normalColorResId, int pressedColorResId, int progressColorResId) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, colored(pressedColorResId));
        // A StateListDrawable uses the first state that matches, so pressed wins over the progress
        // colour and the empty set catches everything else; moving the empty set up would hide the
        // other two.
        background.addState(new int[]{-android.R.attr.state_activated}, colored(progressColorResId));
        background.addState(new int[]{}, colored(normalColorResId));
        setBackground(background);
    }

    private GradientDrawable colored(int colorResId) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getResources().getColor(colorResId));
        // cornerRadius is read here, so a radius set after setBackgroundColors doesn't reach the
        // drawables already built.
        drawable.setCornerRadius(cornerRadius);
        return drawable;
    }

    public void setButtonWithRadius(CORNER_TYPES type) {
        // 5dp in pixels: on a screen of density 2 this is 10.
        cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics());
    }

    public void setButtonText(String text) {
        label.setText(text);
    }

    /** The button ignores touches until enableOnTouchEvent. */
    public void removeOnTouchEvent() {
        touchable = false;
    }

    public void enableOnTouchEvent() {
        touchable = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Intercepting while untouchable keeps the label and spinner from getting the event;
        // onTouchEvent then returns false, so nothing is consumed and no click fires.
        return !touchable || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchable && super.onTouchEvent(event);
    }

    /** Shows the spinner in place of the label; touches don't click the button meanwhile. */
    public void startProgress() {
        // INVISIBLE, not GONE, keeps the label's space, so a wrap_content button keeps its size.
        label.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        setClickable(false);
        // Clearing activated switches the background to the progress colour.
        setActivated(false);
    }

    public void stopProgress() {
        progress.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
        setClickable(true);
        setActivated(true);
    }
}
