/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.widget.picker;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.Launcher;

import java.util.List;

/** A sheet over the launcher listing the installed widgets by name. */
public class WidgetsFullSheet extends AbstractFloatingView {
    private final LinearLayout mList;

    public WidgetsFullSheet(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0xF0202020);
        setClickable(true);
        TextView title = new TextView(context);
        title.setText(com.android.launcher3.R.string.widget_button_text);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20f);
        title.setGravity(Gravity.CENTER);
        addView(title);
        ScrollView scroll = new ScrollView(context);
        mList = new LinearLayout(context);
        mList.setOrientation(VERTICAL);
        scroll.addView(mList);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    public static WidgetsFullSheet show(Launcher launcher) {
        closeAllOpenViews(launcher, false);
        WidgetsFullSheet sheet = new WidgetsFullSheet(launcher);
        sheet.fill();
        sheet.mIsOpen = true;
        launcher.getDragLayer().addView(sheet, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        return sheet;
    }

    /**
     * In this stub the sheet lists only each widget's label as plain text, without previews,
     * per-app grouping or dragging, unlike the Launcher3 widget picker, whose rows show previews
     * grouped by app and can be dragged onto the workspace.
     */
    private void fill() {
        AppWidgetManager awm = AppWidgetManager.getInstance(getContext());
        List<AppWidgetProviderInfo> providers = awm == null ? null : awm.getInstalledProviders();
        if (providers == null) return;
        for (AppWidgetProviderInfo info : providers) {
            TextView row = new TextView(getContext());
            row.setText(info.loadLabel(getContext().getPackageManager()));
            row.setTextColor(Color.WHITE);
            int pad = Math.round(12 * getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            mList.addView(row);
        }
    }

    @Override
    protected boolean isOfType(int type) {
        return (type & TYPE_WIDGETS_FULL_SHEET) != 0;
    }
}
