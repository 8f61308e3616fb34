/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.allapps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.launcher3.BubbleTextView;
import com.android.launcher3.DeviceProfile;
import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.model.data.AppInfo;
import com.welrovan.smart.android.beta.settings.AppSettings;

import java.util.List;

/**
 * The app grid of all apps: rows of icons that scroll down (drawer mode) or pages of rows side
 * by side that scroll across (pager mode). Grid size and labels follow the drawer settings.
 */
public class AllAppsPagedView extends FrameLayout {
    private boolean mPaged;
    private AllAppsStore mStore;

    public AllAppsPagedView(Context context) {
        this(context, null);
    }

    public AllAppsPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setStore(AllAppsStore store) {
        mStore = store;
    }

    public void setPaged(boolean paged) {
        if (mPaged != paged) {
            mPaged = paged;
            resetAppList(false);
        }
    }

    /**
     * Rebuilds the grid from the store. With reload the model first reads the installed apps
     * again (through the app filter); the grid is rebuilt when they arrive.
     */
    public void resetAppList(boolean reload) {
        Launcher launcher = Launcher.getLauncher(getContext());
        if (reload) {
            launcher.getModel().reloadApps();
            return;
        }
        removeAllViews();
        if (mStore == null) return;
        List<AppInfo> apps = mStore.getApps();
        DeviceProfile dp = launcher.getDeviceProfile();
        int columns = dp == null ? 4 : Math.max(1, dp.numShownAllAppsColumns);
        int rowsPerPage = dp == null ? InvariantDeviceProfile.INSTANCE.get(getContext()).numRows : dp.numAllAppsRows;
        AppSettings settings = AppSettings.get(getContext());
        int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
        int cellHeight = Math.round(96 * getResources().getDisplayMetrics().density);

        LinearLayout strip = new LinearLayout(getContext());
        strip.setOrientation(mPaged ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        LinearLayout page = null;
        for (int i = 0; i < apps.size(); i += columns) {
            if (page == null || (mPaged && page.getChildCount() == rowsPerPage)) {
                page = new LinearLayout(getContext());
                page.setOrientation(LinearLayout.VERTICAL);
                strip.addView(page, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            LinearLayout row = new LinearLayout(getContext());
            for (int j = i; j < Math.min(i + columns, apps.size()); j++) {
                BubbleTextView icon = new BubbleTextView(getContext());
                if (dp != null) icon.setIconSize(dp.iconSizePx);
                icon.applyFromItemInfo(apps.get(j));
                if (!settings.isDrawerShowLabel()) {
                    icon.setText(null);
                } else if (settings.isDrawerTwoLineLabel()) {
                    icon.setSingleLine(false);
                    icon.setMaxLines(2);
                }
                icon.setOnClickListener(launcher.getItemOnClickListener());
                row.addView(icon, new LinearLayout.LayoutParams(width / columns, cellHeight));
            }
            page.addView(row);
        }
        FrameLayout scroller = mPaged ? new HorizontalScrollView(getContext()) : new ScrollView(getContext());
        scroller.addView(strip);
        addView(scroller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}
