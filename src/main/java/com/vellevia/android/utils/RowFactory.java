package com.vellevia.android.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vellevia.android.View.CustomAdsRowRelative;

/**
 * Builds, or reuses, the list row view for a row model by its type.
 */
public class RowFactory {

    public interface RowModelIf {

        enum Type {
            EMPTY,
            CUSTOM_ADS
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
            default:
                return convertView != null && convertView.getClass() == View.class ? convertView : new View(activity);
        }
    }
}
