package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Support ViewPager whose page listener learns whether a page change was a user action, and
 * whose smooth scrolls can be slowed down or sped up by a factor.
 */
public class ViewPager extends android.support.v4.view.ViewPager {

    /**
     * What the next onPageSelected reports; swipes and fake drags leave it true.
     */
    private boolean userAction = true;
    private DurationScroller scroller;

    public ViewPager(Context context) {
        super(context);
        replaceScroller(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        replaceScroller(context);
    }

    /**
     * Puts a scroller that scales its durations in place of the support pager's own one.
     */
    private void replaceScroller(Context context) {
        try {
            Field interpolator = android.support.v4.view.ViewPager.class.getDeclaredField("sInterpolator");
            interpolator.setAccessible(true);
            scroller = new DurationScroller(context, (Interpolator) interpolator.get(null));
            Field scrollerField = android.support.v4.view.ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            scrollerField.set(this, scroller);
        } catch (Exception e) {
            scroller = null;
        }
    }

    /**
     * Scales the duration of the smooth scrolls that start from now on (1.0 is the normal speed).
     */
    public void setScrollDurationFactor(double factor) {
        if (scroller != null) scroller.factor = factor;
    }

    /**
     * userAction reaches PageChangeListener.onPageSelected, which the pager calls from inside
     * this method.
     */
    public void setCurrentItem(int item, boolean smoothScroll, boolean userAction) {
        this.userAction = userAction;
        super.setCurrentItem(item, smoothScroll);
        this.userAction = true;
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll, false);
    }

    public void setOnPageChangeListener(final PageChangeListener listener) {
        super.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                listener.onPageSelected(position, userAction);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                listener.onPageScrollStateChanged(state);
            }
        });
    }

    private static class DurationScroller extends Scroller {

        double factor = 1.0;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
