package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * A lazy-loading image view clipped to a circle.
 */
public class LazyLoadingCircularImageView extends LazyLoadingImageView {

    public LazyLoadingCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }

    /** Loads the picture resized to width by height pixels (0 for as it is); centerCrop crops it to them. */
    public void load(String url, int width, int height, boolean centerCrop) {
        RequestCreator request = Picasso.with(getContext()).load(url);
        if (width > 0 || height > 0) {
            request.resize(width, height);
            if (centerCrop) {
                request.centerCrop();
            }
        }
        request.into(this);
    }
}
