/*
 * Stand-in for jfeinstein10's SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no
 * registry here serves. A small working view with only the members the app calls: it wraps the
 * activity's content, lays a menu view over its left side, and shows or hides that menu on
 * showMenu/showContent/toggle or on a horizontal swipe allowed by the touch mode.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;
    public static final int SLIDING_CONTENT = 1;

    private View menu;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private final int touchSlop;
    private final int marginWidth;
    private float downX, downY;
    private boolean intercepted;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        marginWidth = (int) (48 * context.getResources().getDisplayMetrics().density);
    }

    /** Inflates the menu layout over the left 80% of the view; it starts hidden. */
    public void setMenu(int layoutRes) {
        menu = LayoutInflater.from(getContext()).inflate(layoutRes, this, false);
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
        menu.setVisibility(GONE);
        addView(menu, new LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Moves the activity's content view (SLIDING_CONTENT) into this view, below the menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        addView(content, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public boolean isMenuShowing() {
        return menu != null && menu.getVisibility() == VISIBLE;
    }

    public void showMenu() {
        if (menu != null) menu.setVisibility(VISIBLE);
    }

    public void showContent() {
        if (menu != null) menu.setVisibility(GONE);
    }

    public void toggle() {
        if (isMenuShowing()) showContent(); else showMenu();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                intercepted = false;
                // A tap beside the open menu closes it.
                if (isMenuShowing() && downX > menu.getWidth()) {
                    intercepted = true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                float dy = Math.abs(ev.getY() - downY);
                if (!isMenuShowing() && slidingEnabled && touchModeAbove != TOUCHMODE_NONE
                        && dx > touchSlop * 3 && dx > dy * 2
                        && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX < marginWidth)) {
                    showMenu();
                    intercepted = true;
                } else if (isMenuShowing() && -dx > touchSlop * 3 && -dx > dy * 2) {
                    showContent();
                    intercepted = true;
                }
                break;
        }
        return intercepted;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (intercepted && ev.getActionMasked() == MotionEvent.ACTION_UP
                && isMenuShowing() && ev.getX() > menu.getWidth()) {
            showContent();
        }
        return intercepted;
    }
}
