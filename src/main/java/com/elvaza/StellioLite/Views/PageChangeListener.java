package com.elvaza.StellioLite.Views;

/**
 * Page change callbacks of {@link ViewPager}. onPageSelected also tells whether the change was a
 * user action: a swipe, or a setCurrentItem call that passed userAction true.
 */
public interface PageChangeListener {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position, boolean userAction);

    void onPageScrollStateChanged(int state);
}
