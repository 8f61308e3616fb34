package com.welrovan.smart.android.beta.screenlock.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.welrovan.smart.android.beta.theme.blur.BlurKit;

/**
 * Draws a blurred copy of the lock wallpaper, scaled to fill the view, while blur is enabled.
 */
public class BlurringView extends View {
    private Bitmap blurred;
    private boolean blurEnabled = false;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Rect dst = new Rect();

    public BlurringView(Context context) {
        super(context);
    }

    public BlurringView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlurredView(Bitmap source) {
        blurred = source == null ? null : BlurKit.blur(source, 20);
        invalidate();
    }

    public void setBlurEnabled(boolean enabled) {
        blurEnabled = enabled;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!blurEnabled || blurred == null || blurred.isRecycled()) return;
        // Centre-crop the blurred bitmap to the view.
        float scale = Math.max(getWidth() / (float) blurred.getWidth(), getHeight() / (float) blurred.getHeight());
        int w = (int) (blurred.getWidth() * scale), h = (int) (blurred.getHeight() * scale);
        int left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        dst.set(left, top, left + w, top + h);
        canvas.drawBitmap(blurred, null, dst, paint);
    }
}
