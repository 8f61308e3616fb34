package com.welrovan.smart.androidx.search;

import android.content.Context;
import android.util.AttributeSet;

import com.android.launcher3.Launcher;

/**
 * The search screen as hosted by the launcher activity (the screen that search analytics name).
 */
public class LauncherSearchContainerView extends ActivitySearchContainerView<Launcher> {

    public LauncherSearchContainerView(Context context) {
        super(context);
    }

    public LauncherSearchContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherSearchContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
