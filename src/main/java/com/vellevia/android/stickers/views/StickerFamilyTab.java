/*
 * Builds one TextView tab per pager page from the adapter's count and titles when setViewPager is
 * called, and recolours the tabs each time the pager reports a selected page. setViewPager needs
 * the pager's adapter already set, and pages added to the adapter later get tabs only when it is
 * called again.
 */
package com.vellevia.android.stickers.views;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tabs of the sticker panel, one per page of its pager: a tap shows that page, and the current
 * page's tab is marked with the indicator colour.
 */
public class StickerFamilyTab extends HorizontalScrollView {

    private final LinearLayout tabs;
    private int indicatorColor;
    private ViewPager pager;

    public StickerFamilyTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        tabs = new LinearLayout(context);
        tabs.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        addView(tabs);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        tabs.removeAllViews();
        // Each call clears the old tabs but adds one more page-change listener to the pager.
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            // The loop index is copied to a final local so each click listener keeps its own page.
            final int page = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(24, 8, 24, 8);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(page);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                markCurrent();
            }
        });
        markCurrent();
    }

    public void setDividerColorResource(int colorResId) {
        ColorDrawable divider = new ColorDrawable(getResources().getColor(colorResId)) {
            @Override
            public int getIntrinsicWidth() {
                // ColorDrawable has no intrinsic width (-1), so the override gives the divider a
                // width of 2 pixels.
                return 2;
            }
        };
        tabs.setDividerDrawable(divider);
    }

    public void setIndicatorColorResource(int colorResId) {
        // Set before setViewPager, the colour is kept and applied once the tabs exist.
        indicatorColor = getResources().getColor(colorResId);
        markCurrent();
    }

    private void markCurrent() {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // Colour 0 is transparent, so only the current page's tab shows the indicator; with no
            // pager every tab stays clear.
            tabs.getChildAt(i).setBackgroundColor(pager != null && i == pager.getCurrentItem() ? indicatorColor : 0);
        }
    }
}
