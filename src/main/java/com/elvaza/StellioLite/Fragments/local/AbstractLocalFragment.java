/*
 * Base for library screens that switch between a loading view and their content according to
 * StringUtils.isLoaded(). Subclasses provide startLoading and stopLoading and must create
 * emptyStateView, which this class uses but never assigns. A pull on the refresh layout asks the
 * main activity to scan when no background thread is running. onFinished returns the screen to
 * loading.
 */
package com.elvaza.StellioLite.Fragments.local;

import android.os.Bundle;
import android.view.View;

import com.elvaza.StellioLite.Fragments.AbstractSearchFragment;
import com.elvaza.StellioLite.R;
import com.elvaza.StellioLite.Tasks.BackgroundThread;
import com.elvaza.StellioLite.Utils.StringUtils;
import com.elvaza.StellioLite.Views.EmptyView;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public abstract class AbstractLocalFragment extends AbstractSearchFragment {
    /**
     * Looked up in onViewCreated and null when the layout has no such view, hence the null checks
     * before each re-attach.
     */
    private PullToRefreshLayout pullToRefreshLayout;

    protected EmptyView emptyStateView;

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        pullToRefreshLayout = (PullToRefreshLayout) v.findViewById(R.id.pullToRefresh);
        getMainActivity().attachPullToRefresh(this, pullToRefreshLayout);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (!StringUtils.isLoaded()) {
            showLoadingState();
        }

        // A null bundle means a first creation rather than a restore, so the activity is told only
        // once per new fragment.
        if (savedInstanceState == null) {
            getMainActivity().onFragmentCreated();
        }
    }

    /**
     * The subclass hides its rows first, then the empty view switches to its loading look.
     */
    protected void showLoadingState() {
        startLoading();
        emptyStateView.showLoading();
        if (pullToRefreshLayout != null)
            getMainActivity().attachPullToRefresh(this, pullToRefreshLayout);
    }

    protected void showEmptyState() {
        emptyStateView.show();
        if (pullToRefreshLayout != null)
            getMainActivity().attachPullToRefresh(this, pullToRefreshLayout);
    }

    @Override
    public void onStateChanged(boolean dirty) {
        // Not loaded shows the loading state. Loaded hides the empty view and lets the subclass
        // show its rows again.
        if (!StringUtils.isLoaded()) {
            showLoadingState();
        } else {
            emptyStateView.hide();
            stopLoading();
        }
    }

    @Override
    public void onProgress(int percent) {

    }

    @Override
    public void onFinished() {
        showLoadingState();
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull while the background thread runs does nothing.
        if (!BackgroundThread.running)
            getMainActivity().startScan();
    }

    protected abstract void startLoading();

    protected abstract void stopLoading();
}
