package com.vellevia.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A profile photo in a circle with an 8-pixel transparent ring around it.
 */
public class ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent extends ProfileLazyLoadingCircularImageView {

    public ProfileLazyLoadingCircularImageViewWithStroke8PixelsTransparent(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPadding(8, 8, 8, 8);
    }
}
