/*
 * Wraps the standard link-following movement so that each handled touch lift on a family's notes
 * also logs that family's name. A new instance is made per call rather than one shared singleton,
 * since each holds its own family name.
 */
package com.vellevia.android.fbmvideo.fragments;

import android.content.Context;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Follows the links of a family's legal notes, and logs which family they were followed from.
 */
class CustomLinkMovementMethod extends LinkMovementMethod {

    private final String familyName;

    private CustomLinkMovementMethod(String familyName) {
        this.familyName = familyName;
    }

    static MovementMethod getInstance(Context context, String familyName) {
        return new CustomLinkMovementMethod(familyName);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // The parent does the link handling; logging happens only for events it handled that are a
        // finger lift.
        boolean handled = super.onTouchEvent(widget, buffer, event);
        if (handled && event.getAction() == MotionEvent.ACTION_UP) {
            Log.i("CustomLinkMovementMethod", "legal notes link of " + familyName);
        }
        return handled;
    }
}
