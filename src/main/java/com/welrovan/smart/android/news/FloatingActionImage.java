/*
 * Slides the image down by its own height plus its bottom margin while fading it out, and brings
 * it back to its resting place at full opacity. The hidden flag turns repeated hide or show calls
 * into no-ops. Each change cancels any running animation first, so a late hide cannot overwrite a
 * show.
 */
package com.welrovan.smart.android.news;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * A floating banner image that slides out of view when hidden and back when shown.
 */
public class FloatingActionImage extends AppCompatImageView {

    private static final long DURATION = 200;
    /**
     * The requested state; it is set at once, before any animation ends.
     */
    private boolean hidden = false;

    public FloatingActionImage(Context context) {
        this(context, null);
    }

    public FloatingActionImage(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingActionImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide(boolean animate) {
        if (hidden) return;
        hidden = true;
        // Example: a 150 px tall image with a 24 px bottom margin moves 174 px down; before layout
        // the height is 0 and only the margin counts.
        float offset = getHeight() + getBottomOffset();
        animate().cancel();
        if (animate) {
            animate().translationY(offset).alpha(0f).setDuration(DURATION).start();
        } else {
            setTranslationY(offset);
            setAlpha(0f);
        }
    }

    public void show(boolean animate) {
        if (!hidden) return;
        hidden = false;
        animate().cancel();
        if (animate) {
            animate().translationY(0f).alpha(1f).setDuration(DURATION).start();
        } else {
            setTranslationY(0f);
            setAlpha(1f);
        }
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Zero when the layout params carry no margins.
     */
    private int getBottomOffset() {
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            return ((ViewGroup.MarginLayoutParams) getLayoutParams()).bottomMargin;
        }
        return 0;
    }
}
