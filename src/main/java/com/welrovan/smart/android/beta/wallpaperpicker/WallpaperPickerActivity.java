package com.welrovan.smart.android.beta.wallpaperpicker;

import android.graphics.Point;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.welrovan.smart.android.beta.common.ScreenMetricsCompat;

/**
 * Picks a wallpaper from the downloaded theme wallpapers: a strip of tiles; a tap previews the
 * tile in the CropView, the set button saves the previewed tile. Subclasses call init() once
 * they may read the files.
 */
public class WallpaperPickerActivity extends WallpaperCropActivity {

    /**
     * One entry of the strip.
     */
    public static abstract class WallpaperTileInfo {
        protected View mView;

        public void onClick(WallpaperPickerActivity activity) {
        }

        public void onSave(WallpaperPickerActivity activity) {
        }

        public boolean isSelectable() {
            return false;
        }
    }

    private DyThemeWallpaperListAdapter mAdapter;
    private LinearLayout mWallpapersView;
    private View mSetButton;
    private View mLoading;
    private WallpaperTileInfo mSelectedTile;
    private View mSelectedView;

    /**
     * Portrait size of the screen: the shorter side as width, the longer as height.
     */
    public static Point getDefaultWallpaperSize(WindowManager windowManager) {
        Point size = ScreenMetricsCompat.getScreenSize(windowManager);
        return new Point(Math.min(size.x, size.y), Math.max(size.x, size.y));
    }

    /**
     * Tiles keep no padding (or foreground inset) of their own, so the thumbnail fills them.
     */
    public static void setWallpaperItemPaddingToZero(FrameLayout frame) {
        frame.setPadding(0, 0, 0, 0);
    }

    protected void init() {
        setContentView(R.layout.wallpaper_picker);
        mCropView = findViewById(R.id.cropView);
        mWallpapersView = findViewById(R.id.third_party_dywallpaper_list);
        mLoading = findViewById(R.id.loading);
        mSetButton = findViewById(R.id.set_wallpaper_button);
        mSetButton.setEnabled(false);
        mSetButton.setOnClickListener(v -> {
            if (mSelectedTile != null) {
                mSelectedTile.onSave(this);
            }
        });
        setSystemWallpaperVisibility(true);
        mAdapter = new DyThemeWallpaperListAdapter(this);
        mLoading.setVisibility(View.VISIBLE);
        mAdapter.updateItems(this, () -> {
            mLoading.setVisibility(View.GONE);
            populateWallpapers();
        });
    }

    private void populateWallpapers() {
        mWallpapersView.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            final WallpaperTileInfo info = mAdapter.getItem(i);
            final View view = mAdapter.getView(i, null, mWallpapersView);
            info.mView = view;
            view.setOnClickListener(v -> selectTile(info, v));
            mWallpapersView.addView(view);
        }
    }

    private void selectTile(WallpaperTileInfo info, View view) {
        if (info.isSelectable()) {
            if (mSelectedView != null) {
                mSelectedView.setSelected(false);
            }
            mSelectedTile = info;
            mSelectedView = view;
            view.setSelected(true);
            mSetButton.setEnabled(true);
        }
        info.onClick(this);
    }

    /**
     * Shows the system wallpaper behind the screen (true) or the preview over it (false).
     */
    public void setSystemWallpaperVisibility(boolean visible) {
        if (mCropView != null) {
            mCropView.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * A wallpaper was set.
     */
    protected void onSetResult() {
        setResult(RESULT_OK);
    }
}
