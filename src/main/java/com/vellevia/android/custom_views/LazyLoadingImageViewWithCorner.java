/*
 * Clips a lazy-loading image to a rectangle with 6 dp rounded corners, and shows the placeholder
 * colour as the view's background rather than through the parent's loader.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A lazy-loading image view with rounded corners; the placeholder colour shows until the picture
 * is there.
 */
public class LazyLoadingImageViewWithCorner extends LazyLoadingImageView {

    public LazyLoadingImageViewWithCorner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Converts 6 dp to pixels for this screen; at a density of 2.0 the radius is 12 px.
        final float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // Uses the view's current size each time the outline is asked for, so the corners
                // follow any resize.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }

    @Override
    public void load(String url, int placeholderColorResId) {
        setBackgroundResource(placeholderColorResId);
        // The parent gets 0 as placeholder, since the background set just above already fills the
        // empty view.
        super.load(url, 0);
    }
}
