/*
 * Keeps a row of equal-width title tabs in step with a ViewPager. setViewPager builds one TextView
 * per adapter page and registers mPagerListener. That listener records the selected position and
 * scroll offset, scrolls the strip, restyles the titles and forwards every event to the listener
 * given to setOnPageChangeListener. dispatchDraw then paints an underline that slides from the
 * selected tab toward the next by that offset.
 */
package com.torrovik.manager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A strip of page titles above a ViewPager. The selected title is underlined in the colorizer's
 * colour, the strip follows the pager's scrolling, and a tapped title opens its page unless user
 * interaction is off.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final LinearLayout mStrip;
    private final Paint mIndicatorPaint = new Paint();
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private TabColorizer mTabColorizer;
    private boolean mUserInteractionEnabled = true;
    /**
     * The left page of the pair being scrolled, or the selected page. Together with
     * mSelectionOffset, which runs from 0 to 1 toward the next page, it places the underline.
     */
    private int mSelectedPosition;
    private float mSelectionOffset;

    private final ViewPager.OnPageChangeListener mPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            View tab = mStrip.getChildAt(position);
            // Scrolls the strip so the point that far into the tab sits 24 dp from the left edge:
            // a tab at 200 px, 100 px wide, at offset 0.5, with 24 dp being 48 px, gives 202.
            if (tab != null) smoothScrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - GraphicsUtils.dpToPx(24), 0);
            invalidate();
            if (mOnPageChangeListener != null) mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }

        @Override
        public void onPageSelected(int position) {
            mSelectedPosition = position;
            mSelectionOffset = 0;
            // Titles are restyled only when a page is selected, not on each scroll step.
            updateTitles();
            invalidate();
            if (mOnPageChangeListener != null) mOnPageChangeListener.onPageSelected(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) mOnPageChangeListener.onPageScrollStateChanged(state);
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        // Fill viewport stretches the strip to at least the view's width, so a few tabs share the
        // whole width.
        setFillViewport(true);
        setWillNotDraw(false);
        mStrip = new LinearLayout(context);
        addView(mStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabColorizer = tabColorizer;
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setUserInteractionEnabled(boolean enabled) {
        mUserInteractionEnabled = enabled;
    }

    /**
     * Builds one title per page of the pager's adapter; call again after the pages change.
     */
    public void setViewPager(ViewPager viewPager) {
        // The old pager loses the listener first, so it no longer moves this strip.
        if (mViewPager != null) mViewPager.removeOnPageChangeListener(mPagerListener);
        mStrip.removeAllViews();
        mViewPager = viewPager;
        // A null pager leaves an empty strip with no listener.
        if (viewPager == null) return;

        viewPager.addOnPageChangeListener(mPagerListener);
        mSelectedPosition = viewPager.getCurrentItem();
        mSelectionOffset = 0;

        PagerAdapter adapter = viewPager.getAdapter();
        // A pager without an adapter gets no tabs.
        int count = adapter != null ? adapter.getCount() : 0;
        int padding = GraphicsUtils.dpToPx(12);
        for (int i = 0; i < count; i++) {
            TextView tab = new TextView(getContext());
            CharSequence title = adapter.getPageTitle(i);
            tab.setText(title != null ? title.toString().toUpperCase() : "");
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(GraphicsUtils.getColor(R.color.white));
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Checked at tap time, so turning interaction off also blocks tabs that are
                    // already built.
                    if (mUserInteractionEnabled && mViewPager != null) mViewPager.setCurrentItem(position);
                }
            });
            // Width 0 with weight 1 gives every tab an equal share of the strip.
            mStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        updateTitles();
    }

    private void updateTitles() {
        for (int i = 0; i < mStrip.getChildCount(); i++) {
            // The cast holds because setViewPager only adds TextViews.
            TextView tab = (TextView) mStrip.getChildAt(i);
            tab.setTypeface(null, i == mSelectedPosition ? Typeface.BOLD : Typeface.NORMAL);
            tab.setAlpha(i == mSelectedPosition ? 1.0f : 0.7f);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the children, so the underline sits on top of the tabs.
        super.dispatchDraw(canvas);

        View tab = mStrip.getChildAt(mSelectedPosition);
        // A position past the last tab, as when there are no tabs, draws no underline.
        if (tab == null) return;

        float left = tab.getLeft();
        float right = tab.getRight();
        View next = mStrip.getChildAt(mSelectedPosition + 1);
        if (next != null && mSelectionOffset > 0) {
            // Both edges move toward the next tab's edges: a tab from 0 to 100 and a next one from
            // 100 to 250, at offset 0.4, give 40 to 160.
            left += mSelectionOffset * (next.getLeft() - left);
            right += mSelectionOffset * (next.getRight() - right);
        }
        mIndicatorPaint.setColor(mTabColorizer != null ? mTabColorizer.getIndicatorColor(mSelectedPosition) : GraphicsUtils.getColor(R.color.white));
        canvas.drawRect(left, getHeight() - GraphicsUtils.dpToPx(3), right, getHeight(), mIndicatorPaint);
    }
}
