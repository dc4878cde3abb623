/*
 * Stand-in for the ActionBar-PullToRefresh library (chrisbanes): the listener told when a pull
 * starts a refresh.
 */
package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

public interface OnRefreshListener {

    /**
     * Called when the user has pulled the given view far enough to start a refresh.
     */
    void onRefreshStarted(View view);
}
