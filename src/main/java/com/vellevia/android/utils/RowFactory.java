package com.vellevia.android.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.vellevia.android.View.CustomAdsRowRelative;
import com.vellevia.android.conversation_single.AbstractSingleConversationRow;
import com.vellevia.android.conversation_single.SingleConversationTextRow;
import com.vellevia.android.custom_views.RowLoadMore;
import com.vellevia.android.fbmvideo.views.ContentModel;

/**
 * Builds, or reuses, the list row view for a row model by its type.
 */
public class RowFactory {

    public interface RowModelIf {

        enum Type {
            EMPTY,
            CUSTOM_ADS,
            CONTENT,
            LOAD_MORE,
            SINGLE_CONVERSATION,
            SINGLE_CONVERSATION_FACEBOOK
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
            case LOAD_MORE:
                return convertView instanceof RowLoadMore ? convertView : new RowLoadMore(activity);
            case SINGLE_CONVERSATION:
            case SINGLE_CONVERSATION_FACEBOOK:
                SingleConversationTextRow row = convertView instanceof SingleConversationTextRow
                        ? (SingleConversationTextRow) convertView : new SingleConversationTextRow(activity);
                row.setModel((AbstractSingleConversationRow.Model) model);
                return row;
            default:
                return convertView != null && convertView.getClass() == View.class ? convertView : new View(activity);
        }
    }
}
