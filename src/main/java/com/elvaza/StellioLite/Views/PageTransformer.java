package com.elvaza.StellioLite.Views;

import android.view.View;

/**
 * Transforms the pages of a pager while it scrolls; position is the page's offset from the
 * centre in page widths (0 centred, -1 one page to the left, 1 one page to the right).
 */
public interface PageTransformer extends android.support.v4.view.ViewPager.PageTransformer {

    @Override
    void transformPage(View page, float position);
}
