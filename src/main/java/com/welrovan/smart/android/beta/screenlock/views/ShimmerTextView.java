package com.welrovan.smart.android.beta.screenlock.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

/**
 * The "slide to unlock" text: a light band sweeps across the letters while started.
 */
public class ShimmerTextView extends TextView {
    private ValueAnimator animator;
    private LinearGradient gradient;
    private final Matrix matrix = new Matrix();
    private float offset;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int base = getCurrentTextColor();
        int dim = (base & 0x00FFFFFF) | 0x80000000;
        gradient = new LinearGradient(-w, 0, 0, 0, new int[]{dim, base, dim}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        getPaint().setShader(isRunning() ? gradient : null);
    }

    public boolean isRunning() {
        return animator != null && animator.isRunning();
    }

    public void start() {
        if (isRunning()) return;
        animator = ValueAnimator.ofFloat(0f, 2f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            if (gradient != null) {
                matrix.setTranslate(offset * getWidth(), 0);
                gradient.setLocalMatrix(matrix);
                getPaint().setShader(gradient);
            }
            invalidate();
        });
        animator.start();
    }

    public void stop() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
