package com.welrovan.smart.androidx.state;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.statemanager.StateManager;
import com.welrovan.smart.androidx.view.MenuOverviewLayout;

/**
 * Tells the option menu (OPTION_MENU state) when it is shown and hidden, so it loads its native ad
 * only while visible.
 */
public class OptionStateHandler implements StateManager.StateHandler {
    private final Launcher mLauncher;
    private MenuOverviewLayout mMenuView;
    private boolean mShown;

    public OptionStateHandler(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setupView(MenuOverviewLayout menuView) {
        mMenuView = menuView;
    }

    @Override
    public void setState(LauncherState state) {
        if (mMenuView == null || mLauncher.isDestroyed()) return;
        if (state == LauncherState.OPTION_MENU) {
            mShown = true;
            mMenuView.onVisible();
        } else if (mShown) {
            mShown = false;
            mMenuView.onHidden();
        }
    }
}
