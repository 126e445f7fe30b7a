/*
 * Draws a horizontal rule under each laid-out line of text, in the hint colour, before the text
 * itself is drawn.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An edit field ruled with a line under each line of text.
 */
public class LinedEditText extends EditText {

    private final Paint paint = new Paint();

    public LinedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(getCurrentHintTextColor());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int line = 0; line < getLineCount(); line++) {
            // getLineBounds returns the line's baseline, so each rule sits 2 px below it.
            int baseline = getLineBounds(line, null) + 2;
            canvas.drawLine(getPaddingLeft(), baseline, getWidth() - getPaddingRight(), baseline, paint);
        }
        // Called after the rules are drawn, so the text paints over them.
        super.onDraw(canvas);
    }
}
