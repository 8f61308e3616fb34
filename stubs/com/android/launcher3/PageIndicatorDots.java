/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/** One dot per workspace page, the current one solid. */
public class PageIndicatorDots extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mCount;
    private int mActive;

    public PageIndicatorDots(Context context) {
        this(context, null);
    }

    public PageIndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setColor(Color.WHITE);
    }

    public void setMarkersCount(int count) {
        mCount = count;
        invalidate();
    }

    public void setActiveMarker(int index) {
        mActive = index;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCount <= 1) return;
        float r = getHeight() / 6f;
        float gap = r * 4;
        float start = (getWidth() - gap * (mCount - 1)) / 2f;
        for (int i = 0; i < mCount; i++) {
            mPaint.setAlpha(i == mActive ? 255 : 100);
            canvas.drawCircle(start + i * gap, getHeight() / 2f, r, mPaint);
        }
    }
}
