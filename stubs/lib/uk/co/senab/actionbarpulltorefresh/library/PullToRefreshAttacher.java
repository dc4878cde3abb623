/*
 * Stand-in for the ActionBar-PullToRefresh library (chrisbanes, with the fork's header container
 * argument): keeps the refreshing state, shows the header (inflated into the given container)
 * while refreshing, and tells the listener of a pulled view that a refresh started.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import java.util.WeakHashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshAttacher {

    private final HeaderTransformer headerTransformer;
    private final WeakHashMap<View, OnRefreshListener> refreshableViews = new WeakHashMap<View, OnRefreshListener>();
    private OnRefreshListener onRefreshListener;
    private boolean refreshing;

    /**
     * @param headerContainer receives the header layout of the options; null shows no header.
     */
    public PullToRefreshAttacher(Activity activity, Options options, FrameLayout headerContainer) {
        headerTransformer = options.headerTransformer;
        if (headerContainer != null && options.headerLayout != 0) {
            View headerView = LayoutInflater.from(activity).inflate(options.headerLayout, headerContainer, false);
            headerContainer.addView(headerView);
            headerTransformer.onViewCreated(activity, headerView);
        }
    }

    /**
     * The listener for pulled views that were registered without their own listener.
     */
    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Registers a view that may be pulled; a null listener stands for the attacher's listener.
     */
    public void addRefreshableView(View view, OnRefreshListener listener) {
        refreshableViews.put(view, listener);
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshing) headerTransformer.onRefreshStarted();
        else headerTransformer.onReset();
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setIndicatorColor(int color) {
        if (headerTransformer instanceof DefaultHeaderTransformer) {
            ((DefaultHeaderTransformer) headerTransformer).setProgressBarColor(color);
        }
    }

    boolean isRefreshableView(View view) {
        return refreshableViews.containsKey(view);
    }

    /**
     * A pull on view (registered itself or under the registered view) passed the threshold.
     */
    void onPulled(View registered, View view) {
        if (refreshing) return;
        setRefreshing(true);
        OnRefreshListener listener = refreshableViews.get(registered);
        if (listener == null) listener = onRefreshListener;
        if (listener != null) listener.onRefreshStarted(view);
    }
}
