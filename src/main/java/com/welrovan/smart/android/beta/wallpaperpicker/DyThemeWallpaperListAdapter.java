/*
 * Lists the wallpapers returned by WallpaperLoader as tiles in the wallpaper picker. updateItems
 * clears the list and refills it in the loader's callback, then notifies the list and runs the
 * caller's block. getView binds each tile's title and loads its thumbnail with Glide. Picking a
 * tile previews its file in the activity's CropView. Saving decodes the same file and sets it,
 * scaled to the real display size, as the system wallpaper.
 */
package com.welrovan.smart.android.beta.wallpaperpicker;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.RectF;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.beta.dytheme.utils.WallpaperLoader;
import com.welrovan.smart.android.beta.dytheme.utils.WallpaperResource;
import com.welrovan.smart.android.beta.theme.blur.ImageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class DyThemeWallpaperListAdapter extends BaseAdapter implements ListAdapter {

    private final PackageManager mPackageManager;
    private final LayoutInflater mInflater;
    private final int mIconSize;
    /**
     * Filled only by updateItems; positions given to getItem and getItemId index into this list.
     */
    private final List<DyThemeWallpaperTile> mThemeWallpaperPickers = new ArrayList<>();
    private final int mThumbHeight;
    private final int mThumbWidth;

    /**
     * file is the full image used for both preview and saving; thumb is only what Glide loads for
     * the list cell.
     */
    public static class DyThemeWallpaperTile extends WallpaperPickerActivity.WallpaperTileInfo {
        private final String title;
        private final String id;
        private final File file;
        private final String thumb;

        public DyThemeWallpaperTile(String title, String id, File file, String thumb) {
            this.title = title;
            this.id = id;
            this.file = file;
            this.thumb = thumb;
        }

        @Override
        public void onClick(WallpaperPickerActivity activity) {
            BitmapRegionTileSource.FilePathBitmapSource bitmapSource =
                    new BitmapRegionTileSource.FilePathBitmapSource(file.getAbsolutePath(), 1024);
            bitmapSource.loadInBackground();

            BitmapRegionTileSource source = new BitmapRegionTileSource(activity, bitmapSource);
            CropView cropView = activity.getCropView();
            cropView.setTileSource(source, null);

            // screenSize returns the shorter side first, so the crop rect is always computed for
            // portrait, even when the device is in landscape.
            int[] size = screenSize(activity);
            Point thumbnailSize = new Point(size[0], size[1]);
            RectF result = WallpaperCropActivity.getMaxCropRect(
                    source.getImageWidth(), source.getImageHeight(),
                    thumbnailSize.x, thumbnailSize.y,
                    false);

            // Makes the crop rect's width fill the screen width: a 1080-wide screen and a
            // 2160-wide rect give a scale of 0.5.
            cropView.setScale((float) thumbnailSize.x / result.width());
            // Panning is turned off, and onSave decodes the whole file rather than reading
            // anything from the crop view, so any visible framing does not affect what gets saved.
            cropView.setTouchEnabled(false);
            activity.setSystemWallpaperVisibility(false);
        }

        @Override
        public void onSave(WallpaperPickerActivity activity) {
            // If decoding or setting fails, the activity stays open.
            Bitmap bitmap = getWallpaper();
            if (bitmap != null && setWallpaper(activity, bitmap)) {
                activity.onSetResult();
                activity.finish();
            }
        }

        /**
         * Decodes the full file at full resolution. A missing file, an undecodable file or any
         * exception gives null, which onSave treats as failure. inputStream stays null if opening
         * the file fails, and it is passed to closeSilently on every path.
         */
        private Bitmap getWallpaper() {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                return BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                return null;
            } finally {
                Utils.closeSilently(inputStream);
            }
        }

        @Override
        public boolean isSelectable() {
            return true;
        }
    }

    public DyThemeWallpaperListAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mPackageManager = context.getPackageManager();
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.wallpaperItemIconSize);
        // Pixel sizes handed to Glide's override so thumbnails are decoded at cell size rather
        // than at full size.
        mThumbHeight = context.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailHeight);
        mThumbWidth = context.getResources().getDimensionPixelSize(R.dimen.wallpaperThumbnailWidth);

    }

    void updateItems(Context context, final Runnable onLoadedBlock) {
        // Clearing first means a repeat call replaces the items instead of appending to them; the
        // list stays empty until the callback fires.
        mThemeWallpaperPickers.clear();
        WallpaperLoader.INSTANCE.loadDownloadsThemesInForeground(context, list -> {
            for (WallpaperResource resource : list) {
                mThemeWallpaperPickers.add(new DyThemeWallpaperTile(resource.getTitle(), resource.getId(), resource.getFile(), resource.getThumb()));
            }
            // Notifying before onLoadedBlock means the block already sees the new count.
            notifyDataSetChanged();
            onLoadedBlock.run();
        });

    }

    public int getCount() {
        return mThemeWallpaperPickers.size();
    }

    public DyThemeWallpaperTile getItem(int position) {
        return mThemeWallpaperPickers.get(position);
    }

    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable across reloads.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        if (convertView == null) {
            v = mInflater.inflate(R.layout.wallpaper_picker_third_party_item, parent, false);
        } else {
            v = convertView;
        }
        // The padding is reset for recycled views as well as new ones. The cast requires the
        // layout's root to be a FrameLayout.
        WallpaperPickerActivity.setWallpaperItemPaddingToZero((FrameLayout) v);

        TextView label = v.findViewById(R.id.wallpaper_item_label);
        DyThemeWallpaperTile info = getItem(position);

        ImageView image = v.findViewById(R.id.wallpaper_image);
        label.setText(info.title);
        // into(image) replaces any earlier Glide request on a recycled ImageView, so a previous
        // tile's thumbnail cannot land in this cell.
        Glide.with(image.getContext())
                .load(info.thumb)
                .override(mThumbWidth, mThumbHeight)
                .into(image);
        return v;
    }

    /**
     * Sets the given Bitmap, cropped to the real display size, as the system wallpaper.
     * Failures are printed and return false.
     */
    public static boolean setWallpaper(Activity activity, Bitmap bitmap) {
        // A null bitmap is ignored and returns false.
        if (bitmap == null) {
            return false;
        }
        try {
            Point displaySize = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(displaySize);

            int displayHeight = displaySize.y;
            int displayWidth = displaySize.x;

            // Scales the bitmap to cover the display, then center-crops it: a 2000x2000 bitmap on
            // a 1080x2400 display is scaled by 1.2 to 2400x2400, then cropped to 1080x2400.
            Bitmap wallpaper = ThumbnailUtils.extractThumbnail(bitmap,
                    displayWidth, displayHeight);

            WallpaperManager wallpaperManager =
                    WallpaperManager.getInstance(activity);
            wallpaperManager.setBitmap(wallpaper);
            // Requests exactly the display size, matching the bitmap just set, so there is no
            // extra width to scroll across.
            wallpaperManager.suggestDesiredDimensions(displayWidth, displayHeight);
            ImageUtils.setWallpaperId(activity, wallpaper);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static int[] screenSize(Activity context) {
        try {
            Point displaySize = new Point();
            context.getWindowManager().getDefaultDisplay().getRealSize(displaySize);
            // Returns the sides in portrait order, so a landscape 2400x1080 display gives {1080,
            // 2400}; a square display gives equal values.
            int height = displaySize.y > displaySize.x ? displaySize.y : displaySize.x;
            int width = displaySize.y > displaySize.x ? displaySize.x : displaySize.y;
            return new int[]{width, height};
        } catch (Exception e) {
            // fall back to a default portrait size
        }
        // Reached only when reading the display size throws.
        return new int[]{720, 1280};
    }

}
