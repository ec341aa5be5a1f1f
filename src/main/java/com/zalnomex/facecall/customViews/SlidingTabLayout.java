package com.zalnomex.facecall.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * A strip of icon tabs over a {@link ViewPager}, one tab per page. A tap on a tab selects its page,
 * and an indicator under the tabs follows the pager as it scrolls. Indicator and divider colours
 * are asked from the {@link TabColorizer} each time the strip draws.
 */
public class SlidingTabLayout extends LinearLayout {

    /**
     * Gives the colours of the tab at a position: the indicator under it and the divider after it.
     */
    public interface TabColorizer {
        int getIndicatorColor(int position);

        int getDividerColor(int position);
    }

    private final SparseIntArray mTabIcons = new SparseIntArray();
    private final Paint mPaint = new Paint();
    private final int mIndicatorHeight;
    private final int mDividerWidth;

    private ViewPager mViewPager;
    private TabColorizer mTabColorizer;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;
    private int mSelectedPosition;
    private float mSelectionOffset;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // The indicator and dividers are drawn in onDraw.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mIndicatorHeight = (int) (3 * density);
        mDividerWidth = Math.max(1, (int) density);
    }

    /**
     * The icon of the tab at position. Must be set before setViewPager builds the tabs.
     */
    public void setCustomTabIcon(int position, int drawableResId) {
        mTabIcons.put(position, drawableResId);
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    /**
     * The pager's page-change events are passed on to this listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    /**
     * Builds one tab per page of the pager's adapter, which must already be set.
     */
    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        mViewPager = viewPager;
        mSelectedPosition = viewPager.getCurrentItem();
        viewPager.addOnPageChangeListener(new InternalViewPagerListener());
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            ImageView tab = new ImageView(getContext());
            tab.setImageResource(mTabIcons.get(i));
            tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            tab.setPadding(padding, padding, padding, padding);
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mTabColorizer == null || mSelectedPosition >= getChildCount())
            return;
        int height = getHeight();
        View selected = getChildAt(mSelectedPosition);
        float left = selected.getLeft();
        float right = selected.getRight();
        // Between two pages the indicator sits part way towards the next tab.
        if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
            View next = getChildAt(mSelectedPosition + 1);
            left += mSelectionOffset * (next.getLeft() - left);
            right += mSelectionOffset * (next.getRight() - right);
        }
        mPaint.setColor(mTabColorizer.getIndicatorColor(mSelectedPosition));
        canvas.drawRect(left, height - mIndicatorHeight, right, height, mPaint);

        for (int i = 0; i < getChildCount() - 1; i++) {
            int x = getChildAt(i).getRight();
            mPaint.setColor(mTabColorizer.getDividerColor(i));
            canvas.drawRect(x, height / 4, x + mDividerWidth, height * 3 / 4, mPaint);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            // While the pager scrolls, onPageScrolled moves the indicator; a jump without
            // scrolling moves it here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mSelectedPosition = position;
                mSelectionOffset = 0f;
                invalidate();
            }
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null)
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
        }
    }
}
