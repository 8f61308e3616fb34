/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/** Animator listeners built from runnables. */
public final class AnimatorListeners {
    /** Runs the callback when the animation ends, unless it was cancelled. */
    public static Animator.AnimatorListener forSuccessCallback(final Runnable callback) {
        return new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                mCancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled) callback.run();
            }
        };
    }

    private AnimatorListeners() {
    }
}
