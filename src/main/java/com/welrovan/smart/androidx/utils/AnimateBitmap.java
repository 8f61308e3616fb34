/*
 * Looks up every frame's drawable id once in the constructor, then drives the frames from a linear
 * ValueAnimator whose value is the frame index, so one run lasts frameCount times frameDuration
 * ms. start cancels any running animation first. The end listener fires only for a run that
 * finished without being cancelled.
 */
package com.welrovan.smart.androidx.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Plays the logo frames drawable/animation_logo_1 .. animation_logo_N on an ImageView, forwards
 * or (after setReversing(true)) backwards, frameDuration ms per frame. Missing frames are skipped.
 */
public class AnimateBitmap {
    private final ImageView mImageView;
    private final int mFrameCount;
    private final int mFrameDuration;
    private final int[] mFrames;
    private boolean mReversing;
    private Runnable mEndListener;
    private ValueAnimator mAnimator;

    public AnimateBitmap(Context context, ImageView imageView, int frameCount, int frameDuration) {
        mImageView = imageView;
        mFrameCount = frameCount;
        mFrameDuration = frameDuration;
        mFrames = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            // getIdentifier gives 0 for a missing name; showFrame skips those ids and leaves the
            // previous frame on screen.
            mFrames[i] = context.getResources().getIdentifier("animation_logo_" + (i + 1), "drawable", context.getPackageName());
        }
    }

    public void setReversing(boolean reversing) {
        mReversing = reversing;
    }

    /** Runs once each started animation has shown its last frame. */
    public void setOnAnimationEndListener(Runnable listener) {
        mEndListener = listener;
    }

    public void start() {
        if (mAnimator != null) mAnimator.cancel();
        int first = mReversing ? mFrameCount - 1 : 0;
        int last = mReversing ? 0 : mFrameCount - 1;
        final ValueAnimator animator = ValueAnimator.ofInt(first, last);
        // For example, 12 frames at 40 ms give a 480 ms run.
        animator.setDuration((long) mFrameDuration * mFrameCount);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> showFrame((int) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            // Per-run flag: a cancelled ValueAnimator still gets onAnimationEnd, and this keeps
            // the end listener from firing then.
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only while it still holds this run, so an older run's end
                // cannot drop a newer animator.
                if (mAnimator == animator) mAnimator = null;
                if (!mCancelled && mEndListener != null) mEndListener.run();
            }
        });
        mAnimator = animator;
        animator.start();
    }

    private void showFrame(int index) {
        // With frameCount 0 the animator runs from 0 to -1; this guard turns those values into
        // no-ops.
        if (index < 0 || index >= mFrameCount) return;
        int id = mFrames[index];
        if (id != 0) mImageView.setImageResource(id);
    }
}
