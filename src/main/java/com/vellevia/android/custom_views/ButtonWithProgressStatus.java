package com.vellevia.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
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

    private final TextView label;
    private final ProgressBar progress;
    private boolean touchable = true;

    public ButtonWithProgressStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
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
        progress.setVisibility(View.GONE);
        LayoutParams spinner = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        spinner.addRule(CENTER_IN_PARENT);
        addView(progress, spinner);
        setClickable(true);
    }

    public void fixTextViewFormat(int designSize, Typeface typeface, int colorResId) {
        label.setTypeface(typeface);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(getContext(), designSize));
        label.setTextColor(getResources().getColor(colorResId));
    }

    /** The background colour, and the one shown while pressed. */
    public void setBackgroundColors(int normalColorResId, int pressedColorResId) {
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(getResources().getColor(pressedColorResId)));
        background.addState(new int[]{}, new ColorDrawable(getResources().getColor(normalColorResId)));
        setBackground(background);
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
        return !touchable || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchable && super.onTouchEvent(event);
    }

    /** Shows the spinner in place of the label; touches don't click the button meanwhile. */
    public void startProgress() {
        label.setVisibility(View.INVISIBLE);
        progress.setVisibility(View.VISIBLE);
        setClickable(false);
    }

    public void stopProgress() {
        progress.setVisibility(View.GONE);
        label.setVisibility(View.VISIBLE);
        setClickable(true);
    }
}
