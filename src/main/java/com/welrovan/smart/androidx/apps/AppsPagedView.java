package com.welrovan.smart.androidx.apps;

import android.content.Context;
import android.util.AttributeSet;

import com.android.launcher3.allapps.AllAppsPagedView;

/**
 * The app drawer's grid in this launcher: rows that scroll down (drawer) or pages side by side
 * (pager), as chosen by the drawer style.
 */
public class AppsPagedView extends AllAppsPagedView {
    public AppsPagedView(Context context) {
        super(context);
    }

    public AppsPagedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
