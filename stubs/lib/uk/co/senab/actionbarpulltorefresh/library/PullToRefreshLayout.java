/*
 * Stand-in for the ActionBar-PullToRefresh library: a FrameLayout that watches for a downward
 * pull that starts while the touched child is scrolled to its top, and hands it to its attacher
 * once it passes a quarter of the layout's height.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

    private PullToRefreshAttacher attacher;
    private final int touchSlop;
    private final Rect hitRect = new Rect();
    private View pullTarget;
    private float initialX, initialY;
    private boolean pulling;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullToRefreshAttacher(PullToRefreshAttacher attacher) {
        this.attacher = attacher;
    }

    /**
     * Registers every current child with the attacher, using the attacher's listener.
     */
    public void addAllChildrenAsPullable() {
        for (int i = 0; i < getChildCount(); i++) {
            attacher.addRefreshableView(getChildAt(i), null);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The down event stays with the children; the layout takes over once a pull starts.
        return handlePull(event) && event.getActionMasked() != MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return handlePull(event) || super.onTouchEvent(event);
    }

    /**
     * Returns true while this layout takes the gesture as a pull (or, on down, may take it).
     */
    private boolean handlePull(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialX = event.getX();
                initialY = event.getY();
                pulling = false;
                pullTarget = findPullTarget((int) initialX, (int) initialY);
                return pullTarget != null && !pullTarget.canScrollVertically(-1);
            case MotionEvent.ACTION_MOVE:
                if (pullTarget == null || attacher.isRefreshing()) return false;
                float dy = event.getY() - initialY;
                if (!pulling) {
                    pulling = dy > touchSlop && dy > Math.abs(event.getX() - initialX)
                            && !pullTarget.canScrollVertically(-1);
                }
                if (pulling && dy >= getHeight() / 4f) {
                    View target = pullTarget;
                    pullTarget = null;
                    pulling = false;
                    attacher.onPulled(attacher.isRefreshableView(target) ? target : this, target);
                    return true;
                }
                return pulling;
            default:
                boolean wasPulling = pulling;
                pullTarget = null;
                pulling = false;
                return wasPulling;
        }
    }

    /**
     * The visible child under the touch, when this layout or one of its children is registered.
     */
    private View findPullTarget(int x, int y) {
        if (attacher == null) return null;
        boolean registered = attacher.isRefreshableView(this);
        View target = null;
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            registered |= attacher.isRefreshableView(child);
            child.getHitRect(hitRect);
            if (target == null && child.getVisibility() == VISIBLE && hitRect.contains(x, y)) target = child;
        }
        return registered ? target : null;
    }
}
