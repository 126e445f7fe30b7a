/*
 * Shows a contact's photo in a circle, first as a generated bitmap of white initials on a colour
 * and then as the photo Picasso loads over it. The load priority is read from a flag when load is
 * called, so setHasPriority must come before load to take effect.
 */
package com.vellevia.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * A profile photo in a circle: the owner's initials on a colour until the photo has loaded.
 */
public class ProfileLazyLoadingCircularImageView extends LazyLoadingCircularImageView {

    /**
     * Side in pixels of the square initials bitmap; the text size is 40% of it, 38.4 px.
     */
    private static final int INITIALS_SIZE = 96;

    /**
     * Read only when load starts: true gives HIGH priority, false NORMAL.
     */
    private boolean hasPriority;

    public ProfileLazyLoadingCircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setHasPriority(boolean hasPriority) {
        this.hasPriority = hasPriority;
    }

    public void setFriendInitials(int color, String initials) {
        Bitmap avatar = Bitmap.createBitmap(INITIALS_SIZE, INITIALS_SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(avatar);
        canvas.drawColor(color);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xffffffff);
        text.setTextSize(INITIALS_SIZE * 0.4f);
        text.setTextAlign(Paint.Align.CENTER);
        // Centres the text vertically: ascent is negative, so subtracting half of descent plus
        // ascent moves the baseline below the middle by half the glyph height.
        canvas.drawText(initials, INITIALS_SIZE / 2f, INITIALS_SIZE / 2f - (text.descent() + text.ascent()) / 2, text);
        setImageBitmap(avatar);
    }

    /** Loads the photo over what is shown; onLoaded and onFailed may be null. */
    public void load(String url, final Runnable onLoaded, final Runnable onFailed) {
        // noPlaceholder means Picasso sets no placeholder, so the initials stay on screen until
        // the photo replaces them.
        Picasso.with(getContext()).load(url).noPlaceholder()
                .priority(hasPriority ? Picasso.Priority.HIGH : Picasso.Priority.NORMAL)
                .into(this, new Callback() {
                    @Override
                    public void onSuccess() {
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    }

                    @Override
                    public void onError() {
                        if (onFailed != null) {
                            onFailed.run();
                        }
                    }
                });
    }
}
