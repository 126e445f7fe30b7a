package com.vellevia.android.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vellevia.android.View.CustomAdsRowRelative;
import com.vellevia.android.fbmvideo.views.ContentModel;

/**
 * Builds, or reuses, the list row view for a row model by its type.
 */
public class RowFactory {

    public interface RowModelIf {

        enum Type {
            EMPTY,
            CUSTOM_ADS,
            CONTENT
        }

        /** The empty placeholder row. */
        RowModelIf EMPTY = new RowModelIf() {
            @Override
            public Type getType() {
                return Type.EMPTY;
            }

            @Override
            public int getId() {
                return -1;
            }
        };

        Type getType();

        int getId();
    }

    public static View getView(RowModelIf model, Activity activity, int position, View convertView, ViewGroup parent) {
        switch (model.getType()) {
            case CUSTOM_ADS:
                return convertView instanceof CustomAdsRowRelative ? convertView : new CustomAdsRowRelative(activity);
            case CONTENT:
                return ((ContentModel.Model) model).getView(activity, convertView);
            default:
                return convertView != null && convertView.getClass() == View.class ? convertView : new View(activity);
        }
    }
}
