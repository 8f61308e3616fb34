/*
 * Recognises home-screen gestures in the launcher's touch stream. Interception only observes:
 * ACTION_DOWN records the start point, pointer counts and the two-finger span are tracked, and the
 * stream is claimed once a pinch or a mostly vertical drag passes the slop. After claiming,
 * onControllerTouchEvent decides on release: a pinch when one of two fingers lifts, a swipe on the
 * final ACTION_UP. The double-tap detector is fed every intercepted event.
 */
package com.welrovan.smart.androidx.touch;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.android.launcher3.LauncherState;
import com.android.launcher3.util.TouchController;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.androidx.NexusLauncherActivity;

/**
 * Home screen gestures: double tap, one- and two-finger vertical swipes, pinch and unpinch. Each
 * runs the action stored for it in AppSettings (0 = none) through LauncherAction, with a short
 * vibration when gesture feedback is on. Only in the NORMAL state, so the other screens keep their
 * own touches.
 */
public class GestureSwipeController implements TouchController {
    private final NexusLauncherActivity mLauncher;
    private final GestureDetector mDoubleTapDetector;
    private final int mTouchSlop;
    private final float mMinSwipe;

    private float mDownX, mDownY;
    private float mStartSpan;
    private int mMaxPointers;
    private boolean mPinch;

    public GestureSwipeController(NexusLauncherActivity launcher) {
        mLauncher = launcher;
        mTouchSlop = ViewConfiguration.get(launcher).getScaledTouchSlop();
        // A swipe must travel 48 dp before it runs anything; at density 2.75 that is 132 px, while
        // the touch slop only decides interception.
        mMinSwipe = 48 * launcher.getResources().getDisplayMetrics().density;
        mDoubleTapDetector = new GestureDetector(launcher, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // On the second tap's release, so that release does not land on what the action
                // opens (the menu would take it as a tap on its backdrop and close).
                if (e.getActionMasked() == MotionEvent.ACTION_UP) runAction(AppSettings.get().getGestureDoubleTap());
                return true;
            }
        });
    }

    /**
     * Also false while the workspace animates between states, so gestures do not fire
     * mid-transition.
     */
    private boolean canHandle() {
        return mLauncher.isInState(LauncherState.NORMAL) && mLauncher.getWorkspace() != null
                && !mLauncher.getWorkspace().isSwitchingState();
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        if (!canHandle()) return false;
        mDoubleTapDetector.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Reset for each gesture; after a pinch mMaxPointers becomes -1 so the closing
                // ACTION_UP runs no swipe.
                mMaxPointers = 1;
                mPinch = false;
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                mMaxPointers = Math.max(mMaxPointers, ev.getPointerCount());
                // The span when the second finger lands is the baseline both for detecting a pinch
                // and for choosing pinch or unpinch.
                if (ev.getPointerCount() == 2) mStartSpan = span(ev);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (ev.getPointerCount() >= 2) {
                    // A span change of more than twice the slop is a pinch: with slop 24 px,
                    // fingers going from 300 px to 250 px apart (50 > 48) claim the stream.
                    if (Math.abs(span(ev) - mStartSpan) > mTouchSlop * 2) {
                        mPinch = true;
                        return true;
                    }
                }
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                // Vertical swipes only; horizontal ones page the workspace.
                return Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx) * 1.5f;
            default:
                return false;
        }
    }

    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // Fingers added after claiming still count, so a swipe that becomes two-fingered
                // picks the two-finger action.
                mMaxPointers = Math.max(mMaxPointers, ev.getPointerCount());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // getPointerCount still includes the lifting finger here, so 2 means going from
                // two fingers to one and span(ev) reads both final positions.
                if (mPinch && ev.getPointerCount() == 2) {
                    float end = span(ev);
                    mPinch = false;
                    runAction(end < mStartSpan ? AppSettings.get().getGesturePinch() : AppSettings.get().getGestureUnpinch());
                    // mPinch is already false, so -1 is what stops the following ACTION_UP from
                    // also running a swipe.
                    mMaxPointers = -1;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mMaxPointers > 0 && !mPinch) {
                    float dy = ev.getY() - mDownY;
                    // Direction comes only from dy, measured from the first finger's down point; a
                    // claimed drag shorter than mMinSwipe runs nothing.
                    if (Math.abs(dy) >= mMinSwipe) {
                        AppSettings settings = AppSettings.get();
                        boolean two = mMaxPointers >= 2;
                        if (dy < 0) runAction(two ? settings.getGestureSwipeUp2() : settings.getGestureSwipeUp());
                        else runAction(two ? settings.getGestureSwipeDown2() : settings.getGestureSwipeDown());
                    }
                }
                break;
            default:
                break;
        }
        // Every event is consumed, so once claimed this controller keeps the rest of the gesture.
        return true;
    }

    private void runAction(int action) {
        if (action == LauncherAction.ACTION_NONE) return;
        LauncherAction.onAction(action, mLauncher);
        if (AppSettings.get().isGestureFeedback()) {
            Vibrator vibrator = (Vibrator) mLauncher.getSystemService(Context.VIBRATOR_SERVICE);
            // The action has already run; only the feedback is skipped.
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(30);
            }
        }
    }

    private static float span(MotionEvent ev) {
        float dx = ev.getX(0) - ev.getX(1);
        float dy = ev.getY(0) - ev.getY(1);
        return (float) Math.hypot(dx, dy);
    }
}
