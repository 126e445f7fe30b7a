/*
 * A RelativeLayout row that inflates the ad row layout into itself and forwards its clicks to a
 * listener. The nested Model tags the row as CUSTOM_ADS for RowFactory, and one shared MODEL
 * instance is exposed for building row lists.
 */
package com.vellevia.android.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.utils.RowFactory;

public class CustomAdsRowRelative extends RelativeLayout implements View.OnClickListener {


    private TextView mADTitle;
    private CustomAdsRelativeListener mListener;
    public interface CustomAdsRelativeListener {
        public void onAdClicked();
    }
    private Model model;

    public CustomAdsRowRelative(Context context) {
        super(context);
        init(context);
    }

    public CustomAdsRowRelative(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomAdsRowRelative(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.custom_ads_row_view, this, true);
        // The host activity receives the clicks of its ad rows.
        if (context instanceof CustomAdsRelativeListener) {
            mListener = (CustomAdsRelativeListener) context;
            // Because the handler is registered only here, onClick never runs with mListener null.
            // With any other context this row sets no click handler of its own.
            setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        mListener.onAdClicked();
    }

    public static class Model implements RowFactory.RowModelIf {

        @Override
        public RowFactory.RowModelIf.Type getType() {
            return RowFactory.RowModelIf.Type.CUSTOM_ADS;
        }

        @Override
        public int getId() {
            // Every model returns 0, so all rows of this type share one id.
            return 0;
        }
    }

    /**
     * Model holds no state, so this one instance can serve every ad row.
     */
    public static Model MODEL = new Model();
}
