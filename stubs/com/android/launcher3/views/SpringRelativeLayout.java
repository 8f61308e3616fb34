/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

/** A layout whose content gives a little under over-pull and springs back. */
public class SpringRelativeLayout extends RelativeLayout {
    private float mPullOffset;

    public SpringRelativeLayout(Context context) {
        this(context, null);
    }

    public SpringRelativeLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SpringRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Moves the content with the pull. The distances are damped pull amounts; each unit of the
     * total moves the content by 10dp, at most a tenth of the height.
     */
    public void absorbPullDeltaDistance(float deltaDistance, float totalDistance) {
        float unit = 10 * getResources().getDisplayMetrics().density;
        float max = getHeight() / 10f;
        mPullOffset = Math.max(-max, Math.min(max, totalDistance * unit));
        setTranslationY(mPullOffset);
    }

    /** Springs the content back from its pulled place, faster for a faster fling. */
    public void absorbSwipeUpVelocity(int velocity) {
        float distance = Math.abs(getTranslationY());
        long duration = velocity <= 0 ? 300 : Math.max(80, Math.min(400, (long) (distance * 1000f / velocity)));
        animate().translationY(0).setDuration(duration).setInterpolator(new DecelerateInterpolator()).start();
        mPullOffset = 0;
    }
}
