package com.welrovan.smart.android.beta.wallpaperpicker;

import android.graphics.RectF;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;

/**
 * Base of the wallpaper screens: holds the CropView that previews the image.
 */
public class WallpaperCropActivity extends LocalizationFragmentActivity {

    protected CropView mCropView;

    public CropView getCropView() {
        return mCropView;
    }

    /**
     * The largest part of an inWidth x inHeight image that has the output's aspect ratio,
     * centred (or at the left edge when leftAligned). For example 2000x1000 into 1080x1920 gives the centred 562.5x1000.
     */
    public static RectF getMaxCropRect(int inWidth, int inHeight, int outWidth, int outHeight,
                                       boolean leftAligned) {
        RectF cropRect = new RectF();
        if (inWidth / (float) inHeight > outWidth / (float) outHeight) {
            cropRect.top = 0;
            cropRect.bottom = inHeight;
            float width = outWidth * (inHeight / (float) outHeight);
            cropRect.left = leftAligned ? 0 : (inWidth - width) / 2f;
            cropRect.right = cropRect.left + width;
        } else {
            cropRect.left = 0;
            cropRect.right = inWidth;
            float height = outHeight * (inWidth / (float) outWidth);
            cropRect.top = (inHeight - height) / 2f;
            cropRect.bottom = cropRect.top + height;
        }
        return cropRect;
    }
}
