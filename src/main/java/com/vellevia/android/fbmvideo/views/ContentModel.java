package com.vellevia.android.fbmvideo.views;

import android.content.Context;
import android.widget.ImageView;

import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.android.utils.RowFactory;

/**
 * A cell of the sticker grid: the sticker's picture.
 */
public class ContentModel {

    public enum Type {
        CATEGORY
    }

    public static class Model implements RowFactory.RowModelIf {

        private final int position;
        private final Sticker sticker;

        /** The cell shows the picture only, so label and type change nothing. */
        public Model(int position, String label, Sticker sticker, ContentModel.Type type) {
            this.position = position;
            this.sticker = sticker;
        }

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.CONTENT;
        }

        @Override
        public int getId() {
            return position;
        }

        /** The cell's view, reusing cell when it is one. */
        public ImageView getView(Context context, android.view.View cell) {
            LazyLoadingImageView image = cell instanceof LazyLoadingImageView ? (LazyLoadingImageView) cell
                    : new LazyLoadingImageView(context, null);
            image.setAdjustViewBounds(true);
            image.load(sticker.getGifUrl(), 0);
            return image;
        }
    }
}
