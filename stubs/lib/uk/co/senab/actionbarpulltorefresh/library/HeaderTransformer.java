/*
 * Stand-in for the ActionBar-PullToRefresh library: shows and hides the refresh header view.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.View;

public abstract class HeaderTransformer {

    protected View headerView;

    /**
     * Called once the header layout has been inflated; it starts hidden.
     */
    public void onViewCreated(Activity activity, View headerView) {
        this.headerView = headerView;
        headerView.setVisibility(View.GONE);
    }

    public void onRefreshStarted() {
        if (headerView != null) headerView.setVisibility(View.VISIBLE);
    }

    public void onReset() {
        if (headerView != null) headerView.setVisibility(View.GONE);
    }
}
