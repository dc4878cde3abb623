/*
 * Stand-in for the ActionBar-PullToRefresh library: the header transformer whose header holds an
 * indeterminate ProgressBar in a chosen colour.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * This stub only tints the first ProgressBar found in the header with SRC_IN, while the library's
 * transformer also sets the header's pull and refreshing texts.
 */
public class DefaultHeaderTransformer extends HeaderTransformer {

    private ProgressBar progressBar;
    private int progressBarColor;

    @Override
    public void onViewCreated(Activity activity, View headerView) {
        super.onViewCreated(activity, headerView);
        progressBar = findProgressBar(headerView);
        applyProgressBarColor();
    }

    /**
     * Colours the header's progress bar; 0 keeps the bar's own colour.
     */
    public void setProgressBarColor(int color) {
        progressBarColor = color;
        applyProgressBarColor();
    }

    private void applyProgressBarColor() {
        if (progressBar != null && progressBarColor != 0 && progressBar.getIndeterminateDrawable() != null) {
            progressBar.getIndeterminateDrawable().mutate().setColorFilter(progressBarColor, PorterDuff.Mode.SRC_IN);
            progressBar.invalidate();
        }
    }

    private static ProgressBar findProgressBar(View view) {
        if (view instanceof ProgressBar) return (ProgressBar) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ProgressBar found = findProgressBar(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
