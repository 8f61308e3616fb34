/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.android.launcher3.model.data.ItemInfo;

/** One workspace page: a grid whose children sit in the cells of their items. */
public class ShortcutAndWidgetContainer extends ViewGroup {
    private final int mCountX;
    private final int mCountY;
    private final int mScreenId;

    public ShortcutAndWidgetContainer(Context context, int screenId, int countX, int countY) {
        super(context);
        mScreenId = screenId;
        mCountX = countX;
        mCountY = countY;
        setClipChildren(false);
    }

    public int getScreenId() {
        return mScreenId;
    }

    /** Adds the view in the cells of its item (its tag). */
    public void addItemView(View view, ItemInfo info) {
        view.setTag(info);
        addView(view);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int cellW = w / mCountX;
        int cellH = h / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo info = (ItemInfo) child.getTag();
            int spanX = info == null ? 1 : Math.max(1, info.spanX);
            int spanY = info == null ? 1 : Math.max(1, info.spanY);
            child.measure(MeasureSpec.makeMeasureSpec(cellW * spanX, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellH * spanY, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cells here are an even split of this view's own size, with no spacing or padding, and
        // each child's cell and span come from its item tag; in Launcher3 the parent CellLayout
        // sets the cell size and each child's CellLayout.LayoutParams places it.
        int cellW = (r - l) / mCountX;
        int cellH = (b - t) / mCountY;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo info = (ItemInfo) child.getTag();
            int x = info == null ? 0 : Math.max(0, info.cellX) * cellW;
            int y = info == null ? 0 : Math.max(0, info.cellY) * cellH;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }
}
