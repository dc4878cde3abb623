/*
 * Tab strip that takes over a ViewPager's page change listener and keeps its own state in
 * currentPosition and currentPositionOffset. setViewPager builds one tab per adapter page and
 * makes each tab select its page when clicked. PageListener updates the state as the pager scrolls
 * or selects a page, scrolls the strip to follow, redraws, and forwards each event to the listener
 * given through setOnPageChangeListener. onDraw paints the indicator from that state plus the
 * dividers, and updateTabStyles marks the selected tab and moves the colour filter to it.
 */
package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a ViewPager, with an indicator line under the current tab and dividers
 * between the tabs. The tab views come from the adapter when it is a {@link CustomTabProvider},
 * otherwise they are texts of the page titles. The colour filter tints the icons of the current
 * tab.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    /**
     * An adapter that supplies its own tab views.
     */
    public interface CustomTabProvider {
        /**
         * Returns the view shown as the tab for a page; the strip attaches the click handler that
         * selects that page.
         */
        View getCustomTabView(int position);
    }

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final PageListener pageListener = new PageListener();
    private ViewPager pager;
    /**
     * The strip replaces the pager's own listener, so code that needs the page events registers
     * here and receives each one after the strip has handled it.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    private ColorFilter filter;
    private int currentPosition;
    private float currentPositionOffset;
    private int indicatorHeight;
    /**
     * Gap in pixels between each divider and the top and bottom edges.
     */
    private int dividerPadding;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stretches the container to at least the strip's width, so weighted tabs share the full
        // width.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; this turns it on so the indicator and dividers are
        // painted.
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        dividerPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        // Default colours; setIndicatorColor and setDividerColor change them.
        indicatorPaint.setColor(0xFF33B5E5);
        dividerPaint.setColor(0x1A000000);
        dividerPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Any listener set on the pager before this call is replaced by pageListener.
        pager.setOnPageChangeListener(pageListener);
        currentPosition = pager.getCurrentItem();
        currentPositionOffset = 0;
        // Removing the old tabs makes a second call rebuild the strip instead of appending to it.
        tabsContainer.removeAllViews();
        // The pager's adapter must be set before this call, since the tab count and titles come
        // from it.
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab;
            if (adapter instanceof CustomTabProvider) {
                tab = ((CustomTabProvider) adapter).getCustomTabView(i);
            } else {
                TextView text = new TextView(getContext());
                text.setText(adapter.getPageTitle(i));
                text.setGravity(Gravity.CENTER);
                tab = text;
            }
            // A final copy of i, because the click listener captures it and runs later.
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    PagerSlidingTabStrip.this.pager.setCurrentItem(position);
                }
            });
            // A custom tab keeps the LinearLayout params it already has; any other tab gets width
            // 0 and weight 1, so such tabs share the width equally.
            if (tab.getLayoutParams() instanceof LinearLayout.LayoutParams) {
                tabsContainer.addView(tab);
            } else {
                tabsContainer.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }
        // Marks the pager's current page as selected and filtered, since the tabs are new.
        updateTabStyles();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    public void setDividerPadding(int dividerPadding) {
        this.dividerPadding = dividerPadding;
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerPaint.setColor(color);
        invalidate();
    }

    public void setIndicatorColor(int color) {
        indicatorPaint.setColor(color);
        invalidate();
    }

    /**
     * Tints the icons of the current tab; the other tabs keep their own colours.
     */
    public void setFilter(ColorFilter filter) {
        this.filter = filter;
        // Storing the filter keeps it for later selections, because onPageSelected moves it to
        // each newly selected tab.
        updateTabStyles();
    }

    private void updateTabStyles() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            // Only the tab at currentPosition is selected and filtered; the others get null, which
            // clears an earlier tint.
            tab.setSelected(i == currentPosition);
            applyFilter(tab, i == currentPosition ? filter : null);
        }
    }

    private static void applyFilter(View view, ColorFilter filter) {
        // Walks the view tree and tints only ImageViews; text views and other leaves keep their
        // colours.
        if (view instanceof ImageView) {
            ((ImageView) view).setColorFilter(filter);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) applyFilter(group.getChildAt(i), filter);
        }
    }

    /**
     * Keeps the current tab (and the one being scrolled to) in sight.
     */
    private void scrollToChild(int position, int offset) {
        View tab = tabsContainer.getChildAt(position);
        // Aligns the tab's left edge plus the offset with the strip's left edge, e.g. a tab at
        // 300px with offset 100 scrolls to 400; HorizontalScrollView clamps at its ends.
        if (tab != null) scrollTo(tab.getLeft() + offset, 0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int tabCount = tabsContainer.getChildCount();
        // Nothing to draw before setViewPager has added tabs, and the layout editor preview skips
        // painting too.
        if (tabCount == 0 || isInEditMode()) return;
        int height = getHeight();

        // The indicator slides from the current tab toward the next one with the scroll offset.
        View currentTab = tabsContainer.getChildAt(currentPosition);
        float lineLeft = currentTab.getLeft();
        float lineRight = currentTab.getRight();
        // Blending needs a next tab, so on the last tab or with no offset the line spans only the
        // current tab. Example: offset 0.25, current tab 0 to 100, next tab 100 to 200 gives left
        // 25 and right 125.
        if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
            View nextTab = tabsContainer.getChildAt(currentPosition + 1);
            lineLeft = currentPositionOffset * nextTab.getLeft() + (1f - currentPositionOffset) * lineLeft;
            lineRight = currentPositionOffset * nextTab.getRight() + (1f - currentPositionOffset) * lineRight;
        }
        // The indicator is indicatorHeight pixels tall, along the bottom edge.
        canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, indicatorPaint);

        // tabCount - 1 dividers, one at the right edge of each tab except the last.
        for (int i = 0; i < tabCount - 1; i++) {
            View tab = tabsContainer.getChildAt(i);
            canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
        }
    }

    private class PageListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // position is the left of the two pages on screen and positionOffset the fraction
            // toward the next, which onDraw uses to slide the indicator.
            currentPosition = position;
            currentPositionOffset = positionOffset;
            View tab = tabsContainer.getChildAt(position);
            // Scrolls by the same fraction of the tab's width, e.g. offset 0.5 on a 200px tab
            // moves 100px past its left edge.
            if (tab != null) scrollToChild(position, (int) (positionOffset * tab.getWidth()));
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            currentPositionOffset = 0;
            // Moves the selected state and the filter to the new tab.
            updateTabStyles();
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // When scrolling stops, snaps the strip to the current tab's left edge with no
                // offset, undoing any partial scroll left by onPageScrolled.
                scrollToChild(pager.getCurrentItem(), 0);
            }
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
