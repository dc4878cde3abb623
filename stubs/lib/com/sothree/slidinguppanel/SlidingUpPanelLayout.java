/*
 * Stand-in for umano's AndroidSlidingUpPanel library (early 1.x API, com.sothree.slidinguppanel),
 * which no registry here serves. A small working view: child 0 is the main content, laid out above
 * the collapsed panel; child 1 is the panel, which shows collapsedHeight pixels when collapsed and
 * the whole height when expanded. It drags, flings, expands and collapses, and reports
 * onPanelSlide with 0 = expanded and 1 = collapsed. Attributes are read through the styleable
 * table com.sothree.slidinguppanel.library.R.
 */
package com.sothree.slidinguppanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.sothree.slidinguppanel.library.R;

/**
 * Imitates the sliding-up panel with plain ValueAnimator, VelocityTracker and touch handling, and
 * offers only the members shown: exactly two children are expected, and the panel's top is always
 * slideOffset times (height minus collapsedHeight), so in a 1000-pixel layout with a 68-pixel
 * collapsed height an offset of 0.5 places it at 466.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);
        void onPanelCollapsed(View panel);
        void onPanelExpanded(View panel);
    }

    private final int collapsedHeight;
    private final int fadeColor;
    private final int flingVelocity;
    private final int dragViewId;
    private final int touchSlop;
    private View dragView;
    private PanelSlideListener panelSlideListener;
    /** 0 = expanded, 1 = collapsed. */
    private float slideOffset = 1f;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downX, downY, downOffset;
    private boolean dragging;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        collapsedHeight = ta.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_collapsedHeight, (int) (68 * density));
        fadeColor = ta.getColor(R.styleable.SlidingUpPanelLayout_fadeColor, 0x99000000);
        flingVelocity = ta.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, 400);
        dragViewId = ta.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, -1);
        ta.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (dragViewId != -1) dragView = findViewById(dragViewId);
    }

    public void setDragView(View view) {
        dragView = view;
    }

    public void setPanelSlideListener(PanelSlideListener listener) {
        panelSlideListener = listener;
    }

    public boolean isExpanded() {
        return slideOffset == 0f;
    }

    public void expandPane() {
        smoothSlideTo(0f);
    }

    public void collapsePane() {
        smoothSlideTo(1f);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    private int slideRange() {
        return Math.max(getMeasuredHeight() - collapsedHeight, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec(Math.max(height - collapsedHeight, 0), MeasureSpec.EXACTLY));
        getPanel().measure(widthSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int bottom) {
        View main = getChildAt(0);
        main.layout(0, 0, main.getMeasuredWidth(), main.getMeasuredHeight());
        int top = (int) (slideOffset * slideRange());
        getPanel().layout(0, top, getPanel().getMeasuredWidth(), top + getPanel().getMeasuredHeight());
    }

    private void setSlideOffset(float offset) {
        slideOffset = Math.max(0f, Math.min(1f, offset));
        View panel = getPanel();
        panel.offsetTopAndBottom((int) (slideOffset * slideRange()) - panel.getTop());
        invalidate();
        if (panelSlideListener != null) panelSlideListener.onPanelSlide(panel, slideOffset);
    }

    private void smoothSlideTo(final float target) {
        if (animator != null) animator.cancel();
        animator = ValueAnimator.ofFloat(slideOffset, target);
        animator.setDuration((long) (250 * Math.abs(slideOffset - target)) + 1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setSlideOffset((Float) animation.getAnimatedValue());
                if (animation.getAnimatedFraction() >= 1f && panelSlideListener != null) {
                    if (target == 0f) panelSlideListener.onPanelExpanded(getPanel());
                    else panelSlideListener.onPanelCollapsed(getPanel());
                }
            }
        });
        animator.start();
    }

    /** True when the point lies on the drag view (or on the panel when there is none). */
    private boolean isDragViewHit(float x, float y) {
        View view = dragView != null ? dragView : getPanel();
        int[] location = new int[2];
        int[] parent = new int[2];
        view.getLocationOnScreen(location);
        getLocationOnScreen(parent);
        float sx = parent[0] + x, sy = parent[1] + y;
        return sx >= location[0] && sx < location[0] + view.getWidth()
                && sy >= location[1] && sy < location[1] + view.getHeight();
    }

    /** Notes where a touch starts and the offset it starts from; no drag yet. */
    private void down(MotionEvent ev) {
        downX = ev.getX();
        downY = ev.getY();
        downOffset = slideOffset;
        dragging = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                down(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = Math.abs(ev.getY() - downY);
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX) && isDragViewHit(downX, downY)) {
                    dragging = true;
                    if (animator != null) animator.cancel();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached when no child took the touch: only a touch on the panel counts.
                down(ev);
                return isDragViewHit(downX, downY);
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(ev.getY() - downY) > touchSlop) dragging = true;
                if (dragging) setSlideOffset(downOffset + (ev.getY() - downY) / slideRange());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (!dragging) {
                    // A tap on the collapsed panel opens it.
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && !isExpanded()) expandPane();
                } else if (velocity > flingVelocity || (velocity > -flingVelocity && slideOffset > 0.5f)) {
                    collapsePane();
                } else {
                    expandPane();
                }
                dragging = false;
                return true;
        }
        return true;
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        // The main content fades toward fadeColor as the panel opens.
        if (child == getChildAt(0) && slideOffset < 1f) {
            int alpha = (int) (Color.alpha(fadeColor) * (1f - slideOffset));
            canvas.drawColor((alpha << 24) | (fadeColor & 0xffffff));
        }
        return result;
    }
}
