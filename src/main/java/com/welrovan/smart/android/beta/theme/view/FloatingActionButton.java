/*
 * A circular image button that can be hidden and shown, either at once or through a 200 ms
 * shrink-and-fade animation. The hidden flag is its only state. hide and show flip it and return
 * early when it already has the wanted value. The hide animation's end action reads the flag
 * again, so a show that arrives mid-animation keeps the button visible.
 */
package com.welrovan.smart.android.beta.theme.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.welrovan.smart.android.news.R;

/**
 * A round floating button showing an icon, that shrinks away when hidden and grows back when
 * shown.
 */
public class FloatingActionButton extends AppCompatImageView {

    private static final long DURATION = 200;
    private boolean hidden = false;

    public FloatingActionButton(Context context) {
        this(context, null);
    }

    public FloatingActionButton(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // A background set in the layout is kept; only a view without one gets the filled oval.
        if (getBackground() == null) {
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFDE454E);
            setBackground(circle);
        }
        setScaleType(ScaleType.CENTER);
        setElevation(getResources().getDimension(R.dimen.fab_elevation_lollipop));
        setClickable(true);
    }

    public void hide(boolean animate) {
        if (hidden) return;
        hidden = true;
        // Stops a running grow animation, so the shrink starts from the current scale instead of
        // fighting it.
        animate().cancel();
        if (animate) {
            animate().scaleX(0f).scaleY(0f).alpha(0f).setDuration(DURATION)
                    .withEndAction(() -> {
                        // Skipped when show() ran before the shrink finished, which would
                        // otherwise leave a shown button invisible.
                        if (hidden) setVisibility(INVISIBLE);
                    }).start();
        } else {
            setScaleX(0f);
            setScaleY(0f);
            setAlpha(0f);
            setVisibility(INVISIBLE);
        }
    }

    public void show(boolean animate) {
        if (!hidden) return;
        hidden = false;
        animate().cancel();
        // Made visible first, so the grow animation can be seen from its first frame.
        setVisibility(VISIBLE);
        if (animate) {
            animate().scaleX(1f).scaleY(1f).alpha(1f).setDuration(DURATION).withEndAction(null).start();
        } else {
            setScaleX(1f);
            setScaleY(1f);
            setAlpha(1f);
        }
    }

    public boolean isHidden() {
        return hidden;
    }
}
