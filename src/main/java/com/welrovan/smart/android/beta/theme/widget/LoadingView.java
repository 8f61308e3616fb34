/*
 * Custom View that shows a loading indicator as three concentric arcs, each spinning at its own
 * speed and in its own direction. onSizeChanged() fixes the arc geometry and stroke width.
 * onDraw() paints each arc at its current rotation. One ValueAnimator per arc updates that
 * rotation and asks for a redraw, and the animators run only while the view is attached to a
 * window.
 */
package com.welrovan.smart.android.beta.theme.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LoadingView extends View {

    private static final int ARC_COUNT = 3;
    private static final int DEFAULT_SIZE = 150;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF[] arcBounds = new RectF[ARC_COUNT];
    private final float[] startAngles = new float[ARC_COUNT];
    private final float[] sweepAngles = new float[ARC_COUNT];
    private final float[] rotations = new float[ARC_COUNT];
    private final ValueAnimator[] animators = new ValueAnimator[ARC_COUNT];
    private float centerX;
    private float centerY;
    private int color = Color.WHITE;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
    }

    public void setColor(int color) {
        this.color = color;
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize keeps the 150 px default unless the parent sets an exact size or a smaller
        // upper bound.
        setMeasuredDimension(
                resolveSize(DEFAULT_SIZE, widthMeasureSpec),
                resolveSize(DEFAULT_SIZE, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2.0f;
        centerY = h / 2.0f;
        float radius = Math.min(w, h) / 2.0f;
        // Stroke and arc radii scale with the smaller side. At 150x150 the radius is 75, the
        // stroke 7.5 and the arc radii 18.75, 37.5 and 56.25, so the outer arc plus half its
        // stroke (60) stays inside the view.
        paint.setStrokeWidth(radius / 10);
        for (int i = 0; i < ARC_COUNT; i++) {
            float arcRadius = radius / 4 + i * radius / 4;
            arcBounds[i] = new RectF(
                    centerX - arcRadius,
                    centerY - arcRadius,
                    centerX + arcRadius,
                    centerY + arcRadius
            );
            // Starts are 0, 45 and 90 degrees. The next value is passed to drawArc as the sweep,
            // so the arcs span 90, 135 and 180 degrees.
            startAngles[i] = i * 45;
            sweepAngles[i] = startAngles[i] + 90;
            rotations[i] = 0;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < ARC_COUNT; i++) {
            canvas.save();
            // Rotating about the centre inside save/restore turns only this arc; without restore,
            // each rotation would add to the next arc's.
            canvas.rotate(rotations[i], centerX, centerY);
            canvas.drawArc(arcBounds[i], startAngles[i], sweepAngles[i], false, paint);
            canvas.restore();
        }
    }

    private void startAnimations() {
        // Cancels earlier animators first, so a repeated attach never leaves two animators writing
        // the same rotation.
        stopAnimations();
        for (int i = 0; i < ARC_COUNT; i++) {
            // Even-indexed arcs turn counter-clockwise (0 to -360) and odd ones clockwise, with
            // full turns of 500, 1000 and 1500 ms. Each repeat restarts at 0, which is the same
            // angle as a full turn, so there is no visible jump.
            float direction = (i % 2 == 0 ? -1f : 1f);
            float range = 360f * direction;
            ValueAnimator animator = ValueAnimator.ofFloat(0f, range);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setDuration(500L * (i + 1));
            int arcIndex = i;
            animator.addUpdateListener(updatedAnimator -> {
                rotations[arcIndex] = (float) updatedAnimator.getAnimatedValue();
                invalidate();
            });
            animator.start();
            animators[i] = animator;
        }
    }

    private void stopAnimations() {
        for (int i = 0; i < ARC_COUNT; i++) {
            ValueAnimator animator = animators[i];
            if (animator != null) {
                animator.cancel();
                animators[i] = null;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimations();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimations();
        super.onDetachedFromWindow();
    }
}
