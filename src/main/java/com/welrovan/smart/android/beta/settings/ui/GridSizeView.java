package com.welrovan.smart.android.beta.settings.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws the drawer grid as rows x columns cells over the drawer preview image, so the chosen
 * size can be seen before it is applied.
 */
public class GridSizeView extends View {

    private int mRows = 5;
    private int mColumns = 4;
    private final Paint mCellPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GridSizeView(Context context) {
        this(context, null);
    }

    public GridSizeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GridSizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCellPaint.setColor(Color.argb(0xcc, 0xff, 0xff, 0xff));
        mCellPaint.setStyle(Paint.Style.FILL);
    }

    /** Rows first, then columns; values below 1 are drawn as 1. */
    public void setMetrics(int rows, int columns) {
        mRows = Math.max(1, rows);
        mColumns = Math.max(1, columns);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) return;
        float cellW = w / (float) mColumns;
        float cellH = h / (float) mRows;
        // Each cell shows one round icon placeholder, at most 60 % of the cell.
        float radius = Math.min(cellW, cellH) * 0.3f;
        float minRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        radius = Math.max(radius, minRadius);
        for (int r = 0; r < mRows; r++) {
            for (int c = 0; c < mColumns; c++) {
                float cx = getPaddingLeft() + cellW * c + cellW / 2f;
                float cy = getPaddingTop() + cellH * r + cellH / 2f;
                canvas.drawCircle(cx, cy, radius, mCellPaint);
            }
        }
    }
}
