/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.dragndrop;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.Insettable;
import com.android.launcher3.util.TouchController;
import com.android.launcher3.views.ActivityContext;

/**
 * The launcher's root view. It keeps the system bar insets and passes them to its Insettable
 * children, closes open panels on a touch outside them, and offers touches to the touch
 * controllers before its children.
 */
public class DragLayer extends FrameLayout {
    private final Rect mInsets = new Rect();
    private TouchController[] mControllers = new TouchController[0];
    private TouchController mActiveController;

    public DragLayer(Context context) {
        this(context, null);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFitsSystemWindows(false);
    }

    public void setTouchControllers(TouchController[] controllers) {
        mControllers = controllers == null ? new TouchController[0] : controllers;
    }

    public Rect getInsets() {
        return mInsets;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setInsets(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
        return insets;
    }

    public void setInsets(Rect insets) {
        mInsets.set(insets);
        for (int i = 0; i < getChildCount(); i++) dispatchInsets(getChildAt(i));
    }

    private void dispatchInsets(View child) {
        if (child instanceof Insettable) ((Insettable) child).setInsets(new Rect(mInsets));
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        dispatchInsets(child);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mActiveController = null;
            AbstractFloatingView open = AbstractFloatingView.getOpenView(
                    ActivityContext.lookupContext(getContext()), AbstractFloatingView.TYPE_ALL);
            if (open != null && !isEventOver(open, ev)) {
                open.close(true);
                return true;
            }
        }
        if (mActiveController == null && offerToControllers(ev)) return true;
        return mActiveController != null;
    }

    /** The first controller that takes the event becomes the active one. */
    private boolean offerToControllers(MotionEvent ev) {
        for (TouchController c : mControllers) {
            if (c.onControllerInterceptTouchEvent(ev)) {
                mActiveController = c;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mActiveController != null) {
            boolean handled = mActiveController.onControllerTouchEvent(ev);
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mActiveController = null;
            }
            return handled;
        }
        // When no child took the down, onInterceptTouchEvent is not called for the rest of the
        // gesture, so the controllers are offered those events here (the down they already saw).
        if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && offerToControllers(ev)) return true;
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    private static boolean isEventOver(View v, MotionEvent ev) {
        return ev.getX() >= v.getLeft() && ev.getX() < v.getRight()
                && ev.getY() >= v.getTop() && ev.getY() < v.getBottom();
    }
}
