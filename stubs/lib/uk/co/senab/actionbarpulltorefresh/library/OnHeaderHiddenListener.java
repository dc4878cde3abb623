/*
 * Stand-in for the ActionBar-PullToRefresh library: callback of AbcDefaultHeaderTransformer,
 * called once the refresh header has been hidden again.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public interface OnHeaderHiddenListener {

    void onHeaderHidden();
}
