/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.launcher3.views.ActivityContext;

/** A panel shown over the launcher in its drag layer, such as an open folder. */
public abstract class AbstractFloatingView extends LinearLayout {
    public static final int TYPE_FOLDER = 1;
    public static final int TYPE_WIDGETS_FULL_SHEET = 1 << 1;
    public static final int TYPE_ALL = TYPE_FOLDER | TYPE_WIDGETS_FULL_SHEET;

    protected boolean mIsOpen;

    public AbstractFloatingView(Context context) {
        this(context, null);
    }

    public AbstractFloatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    protected abstract boolean isOfType(int type);

    /** Removes the panel from the drag layer. */
    public void close(boolean animate) {
        if (!mIsOpen) return;
        mIsOpen = false;
        onClose();
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) parent.removeView(this);
    }

    protected void onClose() {
    }

    /** The open panel of one of the types, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends AbstractFloatingView> T getOpenView(ActivityContext activity, int type) {
        ViewGroup layer = activity.getDragLayer();
        if (layer == null) return null;
        for (int i = layer.getChildCount() - 1; i >= 0; i--) {
            if (layer.getChildAt(i) instanceof AbstractFloatingView) {
                AbstractFloatingView v = (AbstractFloatingView) layer.getChildAt(i);
                if (v.isOpen() && v.isOfType(type)) return (T) v;
            }
        }
        return null;
    }

    public static void closeAllOpenViews(ActivityContext activity, boolean animate) {
        AbstractFloatingView v;
        while ((v = getOpenView(activity, TYPE_ALL)) != null) v.close(animate);
    }

    public static void closeAllOpenViews(ActivityContext activity) {
        closeAllOpenViews(activity, true);
    }
}
