package com.welrovan.smart.android.beta.wallpaperpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a tile source's preview centred at a scale given in image pixels (scale 0.5 shows a
 * 2160 px wide image across 1080 px). Touches are ignored unless enabled.
 */
public class CropView extends ImageView {

    private BitmapRegionTileSource mSource;
    private float mScale = 1f;
    private boolean mTouchEnabled = true;

    public CropView(Context context) {
        this(context, null);
    }

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the source; then runs onLoad when given.
     */
    public void setTileSource(BitmapRegionTileSource source, Runnable onLoad) {
        mSource = source;
        setImageBitmap(source.getPreview());
        updateMatrix();
        if (onLoad != null) {
            onLoad.run();
        }
    }

    public BitmapRegionTileSource getTileSource() {
        return mSource;
    }

    public void setScale(float scale) {
        mScale = scale;
        updateMatrix();
    }

    public float getScale() {
        return mScale;
    }

    public void setTouchEnabled(boolean enabled) {
        mTouchEnabled = enabled;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    /** The preview is smaller than the image: the matrix maps it back to image pixels first. */
    private void updateMatrix() {
        Bitmap preview = mSource == null ? null : mSource.getPreview();
        if (preview == null || mSource.getImageWidth() <= 0) {
            return;
        }
        float toImage = mSource.getImageWidth() / (float) preview.getWidth();
        float s = toImage * mScale;
        Matrix m = new Matrix();
        m.setScale(s, s);
        m.postTranslate((getWidth() - preview.getWidth() * s) / 2f,
                (getHeight() - preview.getHeight() * s) / 2f);
        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mTouchEnabled && super.onTouchEvent(event);
    }
}
