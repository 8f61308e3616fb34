package com.welrovan.smart.android.beta.wallpaperpicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image shown in the CropView: its full size and a preview decoded no larger than the
 * source's preview size.
 */
public class BitmapRegionTileSource {

    /**
     * Where the image comes from. loadInBackground reads the size and decodes the preview; it
     * does disk work.
     */
    public static abstract class BitmapSource {
        private final int mPreviewSize;
        private Bitmap mPreview;
        private int mWidth;
        private int mHeight;
        private boolean mLoaded;

        protected BitmapSource(int previewSize) {
            mPreviewSize = previewSize;
        }

        protected abstract Bitmap decode(BitmapFactory.Options options);

        /**
         * Returns false when the image cannot be read.
         */
        public boolean loadInBackground() {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                mLoaded = false;
                return false;
            }
            mWidth = bounds.outWidth;
            mHeight = bounds.outHeight;
            BitmapFactory.Options options = new BitmapFactory.Options();
            int sample = 1;
            while (Math.max(mWidth, mHeight) / (sample * 2) >= mPreviewSize) {
                sample *= 2;
            }
            options.inSampleSize = sample;
            mPreview = decode(options);
            mLoaded = mPreview != null;
            return mLoaded;
        }

        public boolean isLoaded() {
            return mLoaded;
        }

        public Bitmap getPreviewBitmap() {
            return mPreview;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }
    }

    public static class FilePathBitmapSource extends BitmapSource {
        private final String mPath;

        public FilePathBitmapSource(String path, int previewSize) {
            super(previewSize);
            mPath = path;
        }

        @Override
        protected Bitmap decode(BitmapFactory.Options options) {
            return BitmapFactory.decodeFile(mPath, options);
        }
    }

    private final BitmapSource mSource;

    public BitmapRegionTileSource(Context context, BitmapSource source) {
        mSource = source;
    }

    public int getImageWidth() {
        return mSource.getWidth();
    }

    public int getImageHeight() {
        return mSource.getHeight();
    }

    /** The preview, or null when the source could not be loaded. */
    public Bitmap getPreview() {
        return mSource.getPreviewBitmap();
    }
}
