/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.statemanager;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherState;

/**
 * Moves the launcher between its states: the view of the new state fades in, the old one fades
 * out and is hidden, and the registered state handlers are told once the change has finished.
 */
public class StateManager {
    /** Told the new state after every finished change. */
    public interface StateHandler {
        void setState(LauncherState state);
    }

    public static final long STATE_DURATION = 250;

    private final Launcher mLauncher;
    private LauncherState mState = LauncherState.NORMAL;
    private Animator mCurrentAnimation;

    public StateManager(Launcher launcher) {
        mLauncher = launcher;
    }

    public LauncherState getState() {
        return mState;
    }

    public void goToState(LauncherState state) {
        goToState(state, mLauncher.hasBeenResumed() && !mLauncher.isPaused());
    }

    public void goToState(LauncherState state, boolean animated) {
        goToState(state, animated, null);
    }

    /**
     * Changes to the state. The listener hears the change as an animation: it ends at once when
     * not animated or already there, and is cancelled if another change interrupts it.
     */
    public void goToState(final LauncherState state, boolean animated, Animator.AnimatorListener listener) {
        if (mCurrentAnimation != null) {
            mCurrentAnimation.cancel();
            mCurrentAnimation = null;
        }
        final LauncherState from = mState;
        final ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
        anim.setDuration(animated && from != state ? STATE_DURATION : 0);
        if (from == state) {
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    showOnly(state);
                }
            });
        } else {
            mState = state;
            final View fromView = mLauncher.getStateView(from);
            final View toView = mLauncher.getStateView(state);
            final boolean allAppsIn = state == LauncherState.ALL_APPS;
            final boolean allAppsOut = from == LauncherState.ALL_APPS;
            anim.addUpdateListener(a -> {
                float f = (float) a.getAnimatedValue();
                if (toView != null) toView.setAlpha(f);
                if (fromView != null && fromView != toView) fromView.setAlpha(1f - f);
                if (allAppsIn) mLauncher.onAllAppsTransition(f);
                else if (allAppsOut) mLauncher.onAllAppsTransition(1f - f);
            });
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mLauncher.getWorkspace().setSwitchingState(true);
                    if (toView != null) {
                        toView.setAlpha(0f);
                        toView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mCurrentAnimation == animation) mCurrentAnimation = null;
                    mLauncher.getWorkspace().setSwitchingState(false);
                    if (fromView != null) fromView.setAlpha(1f);
                    if (toView != null) toView.setAlpha(1f);
                    showOnly(mState);
                    if (allAppsIn) mLauncher.onAllAppsTransition(1f);
                    else if (allAppsOut) mLauncher.onAllAppsTransition(0f);
                    for (StateHandler h : mLauncher.getStateHandlers()) h.setState(mState);
                }
            });
        }
        if (listener != null) anim.addListener(listener);
        mCurrentAnimation = anim;
        anim.start();
        if (anim.getDuration() == 0) anim.end();
    }

    /** Shows the views of the state and hides those of the others. */
    private void showOnly(LauncherState state) {
        LauncherState[] all = {LauncherState.NORMAL, LauncherState.ALL_APPS, LauncherState.SEARCH,
                LauncherState.OPTION_MENU, LauncherState.EDIT_MODE};
        for (LauncherState s : all) {
            View v = mLauncher.getStateView(s);
            if (v != null && s != state) v.setVisibility(View.GONE);
        }
        View shown = mLauncher.getStateView(state);
        if (shown != null) shown.setVisibility(View.VISIBLE);
        mLauncher.getWorkspaceContainer().setVisibility(
                state == LauncherState.ALL_APPS || state == LauncherState.SEARCH ? View.INVISIBLE : View.VISIBLE);
    }
}
