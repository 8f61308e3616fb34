package com.welrovan.smart.android.beta.settings.ui;

import android.content.Context;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.androidx.CMMAppFilter;

/**
 * Picks the apps that app lock guards: a ticked app is stored in LockSetting's locked_apps
 * (CMMAppFilter.lockComponent) and asks for the app-lock secret when started from the launcher.
 */
public class LockedAppsFragment extends AppSelectFragment {

    public static LockedAppsFragment getInstance() {
        return new LockedAppsFragment();
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_lockedapps;
    }

    @Override
    protected boolean isChecked(Context context, ComponentKey key) {
        LockSetting.init(context);
        return CMMAppFilter.isLockedApp(context, key);
    }

    @Override
    protected void onChecked(Context context, ComponentKey key, boolean checked) {
        CMMAppFilter.lockComponent(context, key, checked);
    }
}
