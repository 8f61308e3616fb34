/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.views;

import android.app.WallpaperColors;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

/** A full screen color over the wallpaper whose strength follows the progress. */
public class ScrimView extends View implements Scrim {
    private static final int MAX_ALPHA = 0xCC;
    private int mBaseColor = Color.BLACK;
    private float mProgress;

    public ScrimView(Context context) {
        this(context, null);
    }

    public ScrimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setProgress(float progress) {
        mProgress = Math.max(0f, Math.min(1f, progress));
        invalidate();
    }

    @Override
    public void updateBitmap() {
        invalidate();
    }

    /** Dark wallpapers get a black scrim, light ones a white one. */
    @Override
    public void onWallpaperColorsChanged(WallpaperColors colors) {
        boolean darkText = colors != null
                && (colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) != 0;
        mBaseColor = darkText ? Color.WHITE : Color.BLACK;
        invalidate();
    }

    public int getScrimColor() {
        int alpha = Math.round(MAX_ALPHA * mProgress);
        return Color.argb(alpha, Color.red(mBaseColor), Color.green(mBaseColor), Color.blue(mBaseColor));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mProgress > 0f) canvas.drawColor(getScrimColor());
    }
}
