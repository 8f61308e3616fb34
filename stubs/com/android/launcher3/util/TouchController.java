/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.view.MotionEvent;

/** A touch handler the launcher's drag layer asks before its children see a touch. */
public interface TouchController {
    /** Returns true to take the rest of the gesture. */
    boolean onControllerInterceptTouchEvent(MotionEvent ev);

    boolean onControllerTouchEvent(MotionEvent ev);
}
