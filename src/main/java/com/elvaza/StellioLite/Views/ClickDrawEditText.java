package com.elvaza.StellioLite.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * EditText that reports taps on its compound drawables to a {@link DrawableClickListener}.
 */
public class ClickDrawEditText extends EditText {

    public interface DrawableClickListener {

        enum DrawablePosition { TOP, BOTTOM, LEFT, RIGHT }

        void onDrawableClick(DrawablePosition target);
    }

    private DrawableClickListener drawableClickListener;

    public ClickDrawEditText(Context context) {
        super(context);
    }

    public ClickDrawEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        drawableClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && drawableClickListener != null) {
            DrawableClickListener.DrawablePosition target = findDrawable(event.getX(), event.getY());
            if (target != null) {
                drawableClickListener.onDrawableClick(target);
                // The tap belongs to the drawable, so the text field does not act on it too.
                event.setAction(MotionEvent.ACTION_CANCEL);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The drawable whose area (between the edge and the text) holds the point, or null.
     */
    private DrawableClickListener.DrawablePosition findDrawable(float x, float y) {
        // getCompoundDrawables() order: left, top, right, bottom.
        Drawable[] drawables = getCompoundDrawables();
        if (drawables[2] != null && x >= getWidth() - getCompoundPaddingRight()) {
            return DrawableClickListener.DrawablePosition.RIGHT;
        }
        if (drawables[0] != null && x <= getCompoundPaddingLeft()) {
            return DrawableClickListener.DrawablePosition.LEFT;
        }
        if (drawables[1] != null && y <= getCompoundPaddingTop()) {
            return DrawableClickListener.DrawablePosition.TOP;
        }
        if (drawables[3] != null && y >= getHeight() - getCompoundPaddingBottom()) {
            return DrawableClickListener.DrawablePosition.BOTTOM;
        }
        return null;
    }
}
