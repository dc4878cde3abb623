/*
 * Stand-in for the ActionBar-PullToRefresh library: a DefaultHeaderTransformer that tells a
 * listener when its header has been hidden again.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class AbcDefaultHeaderTransformer extends DefaultHeaderTransformer {

    private OnHeaderHiddenListener onHeaderHiddenListener;

    public void setOnHeaderHiddenListener(OnHeaderHiddenListener listener) {
        onHeaderHiddenListener = listener;
    }

    @Override
    public void onReset() {
        super.onReset();
        if (onHeaderHiddenListener != null) onHeaderHiddenListener.onHeaderHidden();
    }
}
