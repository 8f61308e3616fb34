package com.welrovan.smart.androidx.state;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;
import com.android.launcher3.statemanager.StateManager;
import com.welrovan.smart.androidx.search.ActivitySearchContainerView;

/**
 * Tells the search screen (SEARCH state) when it is shown and hidden: showing refreshes its
 * results and opens the keyboard, hiding clears the query.
 */
public class SearchTransitionController implements StateManager.StateHandler {
    private final Launcher mLauncher;
    private ActivitySearchContainerView<?> mSearchView;
    private boolean mShown;

    public SearchTransitionController(Launcher launcher) {
        mLauncher = launcher;
    }

    public void setupViews(ActivitySearchContainerView<?> searchView) {
        mSearchView = searchView;
    }

    @Override
    public void setState(LauncherState state) {
        if (mSearchView == null || mLauncher.isDestroyed()) return;
        if (state == LauncherState.SEARCH) {
            if (!mShown) {
                mShown = true;
                mSearchView.onVisible();
            }
        } else if (mShown) {
            mShown = false;
            mSearchView.onHidden();
        }
    }
}
