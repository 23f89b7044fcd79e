/*
 * Stacks child views vertically and centered, with a 2 dp gap above every child except the first,
 * and clips the whole column to a capsule outline. addView turns whatever layout params it
 * receives into LinearLayout params before setting margins. onViewRemoved clears the gap on
 * whichever child ends up first, so together the two keep the first child flush with the top.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.LinearLayout;

public class MibaLiquidBottomTab extends LinearLayout {

    /**
     * 2 dp converted to pixels once, using the display density.
     */
    private final int mSpacingPx;

    public MibaLiquidBottomTab(Context context) {
        this(context, null);
    }

    public MibaLiquidBottomTab(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MibaLiquidBottomTab(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setClipChildren(false);
        setClipToPadding(false);
        setClickable(false);
        setOutlineProvider(new RoundOutlineProvider());
        setClipToOutline(true);
        mSpacingPx = Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                2,
                getResources().getDisplayMetrics()));
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        LinearLayout.LayoutParams llp;
        if (params instanceof LinearLayout.LayoutParams) {
            llp = (LinearLayout.LayoutParams) params;
        } else if (params != null) {
            // Only the width and height carry over; margins and any other fields of foreign params
            // are dropped.
            llp = new LinearLayout.LayoutParams(params.width, params.height);
        } else {
            llp = generateDefaultLayoutParams();
        }
        // Every child after the first gets a small top gap; one added at the front passes its gap
        // to the child it displaces.
        if (getChildCount() > 0) {
            if (index == 0) ((LinearLayout.LayoutParams) getChildAt(0).getLayoutParams()).topMargin = mSpacingPx;
            else llp.topMargin = mSpacingPx;
        }
        super.addView(child, index, llp);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        // Also runs when the removed view was not first; the first child then already had a margin
        // of 0.
        if (getChildCount() > 0) ((LinearLayout.LayoutParams) getChildAt(0).getLayoutParams()).topMargin = 0;
    }

    class RoundOutlineProvider extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            // A radius of half the height fully rounds the short ends; for a 200×56 px view it is
            // 28 px.
            outline.setRoundRect(
                    0,
                    0,
                    view.getWidth(),
                    view.getHeight(),
                    view.getHeight() * 0.5f);
        }
    }
}
