package com.vellevia.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * An image view that loads its picture from a URL (http, file or file:///android_asset) in the
 * background.
 */
public class LazyLoadingImageView extends ImageView {

    public LazyLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** placeholderResId, when not 0, shows until the picture is there. */
    public void load(String url, int placeholderResId) {
        RequestCreator request = Picasso.with(getContext()).load(url);
        if (placeholderResId != 0) {
            request.placeholder(placeholderResId);
        }
        request.into(this);
    }
}
