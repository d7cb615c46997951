package de.velsaren.android.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import de.velsaren.android.core.Constants;

/**
 * Row of page marks for a ViewPager: one mark per page, the current page drawn with one resource
 * and the others with another (drawables or colours, both go through setBackgroundResource).
 */
public class ViewPagerIndicator extends LinearLayout {

    private int selectedResId;
    private int otherResId;

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds count marks of widthPx x heightPx and follows the pager's page changes. The listener
     * is added to the pager, so listeners set elsewhere keep working.
     */
    public void init(int count, ViewPager viewPager, int widthPx, int heightPx, int selectedResId, int otherResId) {
        this.selectedResId = selectedResId;
        this.otherResId = otherResId;

        setOrientation(HORIZONTAL);
        // A repeated init rebuilds the marks. Each call still adds another page listener to the
        // pager.
        removeAllViews();
        for (int i = 0; i < count; i++) {
            View mark = new View(getContext());
            LayoutParams params = new LayoutParams(widthPx, heightPx);
            // 4dp between two marks
            params.leftMargin = Constants.DP_2;
            params.rightMargin = Constants.DP_2;
            addView(mark, params);
        }
        // onPageSelected reports only later changes, so the current page is marked here.
        setSelectedPage(viewPager.getCurrentItem());

        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                setSelectedPage(position);
            }
        });
    }

    private void setSelectedPage(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            // A position outside 0..count-1 leaves every mark in otherResId.
            getChildAt(i).setBackgroundResource(i == position ? selectedResId : otherResId);
        }
    }
}
