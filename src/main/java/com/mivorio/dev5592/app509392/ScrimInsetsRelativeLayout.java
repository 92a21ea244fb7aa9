/*
 * Relative layout that keeps the system window insets it receives and, after drawing its children,
 * paints a scrim drawable over those edge bands. It reads the scrim from the
 * ScrimInsetsFrameLayout styleable, shared with the other scrim layouts. Drawing stays off until
 * insets arrive and a scrim exists. A registered OnInsetsCallback is told of each new inset
 * rectangle.
 */
package com.mivorio.dev5592.app509392;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A layout that draws a scrim in the insets passed to {fitSystemWindows(Rect)}.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout {
    private Drawable scrim;
    private Rect insets;
    private Rect drawBounds = new Rect();
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0/*defStyle*/);
    }

    public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null) {
            return;
        }
        // Index 0 is the styleable's first attribute; when it is not set the scrim stays null and
        // nothing is painted.
        scrim = a.getDrawable(0);
        a.recycle();
        // The draw pass is skipped until fitSystemWindows turns it on.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrim != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the bands fixed over the visible window while
            // the content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            drawBounds.set(0, 0, width, insets.top);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            // Bottom
            drawBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            // Left
            drawBounds.set(0, insets.top, insets.left, height - insets.bottom);
            // Side bands span only between the top and bottom bands, so corners are painted once.
            // Example: width 1080 with right inset 0 gives a right band from x 1080 to 1080, which
            // is empty.
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            // Right
            drawBounds.set(
                    width - insets.right, insets.top,
                    width, height - insets.bottom);
            scrim.setBounds(drawBounds);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect systemInsets) {
        // Copied, so later changes to the passed Rect do not alter what is drawn.
        insets = new Rect(systemInsets);
        setWillNotDraw(scrim == null);
        // Schedules a redraw on the next animation frame so the new bands appear.
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        if (insetsCallback != null) {
            // The callback receives the stored Rect itself, so changing it changes the bands
            // drawn.
            insetsCallback.onInsetsChanged(insets);
        }
        // Returning true consumes the insets, so child views do not also apply them.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrim != null) {
            // Registering this view as the drawable's callback lets a changing scrim invalidate
            // it; the callback is cleared again on detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrim != null) {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public static interface OnInsetsCallback {
        void onInsetsChanged(Rect insets);
    }
}
