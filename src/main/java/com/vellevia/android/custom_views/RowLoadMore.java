package com.vellevia.android.custom_views;

import android.content.Context;
import android.view.Gravity;
import android.widget.ProgressBar;

import com.vellevia.android.utils.RowFactory;

/**
 * The header row shown while older rows of a conversation may still be loaded.
 */
public class RowLoadMore extends ProgressBar {

    public static final RowFactory.RowModelIf STATIC_MODEL_INSTANCE = new RowFactory.RowModelIf() {
        @Override
        public Type getType() {
            return Type.LOAD_MORE;
        }

        @Override
        public int getId() {
            return -2;
        }
    };

    public RowLoadMore(Context context) {
        super(context);
        setIndeterminate(true);
        setForegroundGravity(Gravity.CENTER);
    }
}
