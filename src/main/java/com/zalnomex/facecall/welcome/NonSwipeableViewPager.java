package com.zalnomex.facecall.welcome;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager the user cannot swipe. The registration wizard pages only through
 * setCurrentItem, driven by its Previous and Next action items.
 */
public class NonSwipeableViewPager extends ViewPager {

    /**
     * Used when inflated from the activity_register layout.
     */
    public NonSwipeableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Never takes the touch stream from the pages, so a drag does not start paging.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Ignores touches, so the pager itself never moves under the finger.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
