package com.welrovan.smart.android.beta.common;

import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowManager;

/**
 * Screen size in pixels across API levels: from API 30 the window manager's maximum window
 * bounds, before that the display's real size.
 */
public class ScreenMetricsCompat {

    public static Point getScreenSize(WindowManager windowManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getMaximumWindowMetrics().getBounds();
            return new Point(bounds.width(), bounds.height());
        }
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        return size;
    }
}
