/*
 * A TextSwitcher that builds its own TextView children with a size and shadow from XML attributes,
 * and a color and typeface from the widget theme, a lock pack or defaults. The constructor reads
 * the attributes and then installs itself as factory, so makeView runs with those fields already
 * set. setLockPack, updateTypeface, toAmoledUI and reset later restyle the existing children
 * through applyToAllChildren. The chosen color and shadow are kept in fields so reset can restore
 * them.
 */
package com.welrovan.smart.android.beta.booster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.ThemeInterface;
import com.welrovan.smart.android.beta.utils.TypefaceHelper;
import com.welrovan.smart.android.beta.widget.R;

public class DigitalSwitcher extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private final boolean isWidget;
    private final float mTextSize;
    private final float mShadowDx;
    private final float mShadowDy;
    private final float mShadowRadius;
    /**
     * Default shadow color, replaced by the theme in makeView or by a lock pack; a value of 0
     * turns the shadow off in makeView.
     */
    private int mShadowColor = 0x1f000000;
    private int mTextColor = Color.WHITE;
    /**
     * Last TextView made by makeView; while it is null no children exist yet, and the restyle
     * methods leave the views alone.
     */
    private TextView myTextView;
    public Typeface mTypeface = null;

    public DigitalSwitcher(Context context) {
        this(context, null);
    }

    public DigitalSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        @SuppressLint("CustomViewStyleable") final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.DigitalSwitcher);
        // is_widget defaults to true, which lets makeView take its color and typeface from
        // ThemeSettings.
        isWidget = a.getBoolean(R.styleable.DigitalSwitcher_is_widget, true);

        // Sizes are read as whole pixels, and the text size falls back to 57 px.
        mTextSize = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_size, 57);
        mShadowDx = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dx, 0);
        mShadowDy = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_dy, 0);
        mShadowRadius = a.getDimensionPixelOffset(R.styleable.DigitalSwitcher_digital_shadow_radius, 0);
        a.recycle();
        // Must come after the fields above are set, because the factory calls makeView to create
        // the children right away.
        setFactory(this);
    }

    @Override
    public View makeView() {
        final TextView tv = new TextView(getContext());
        if (!isInEditMode()) {
            // Theme values overwrite the fields, so they also become the values that reset
            // restores.
            if (isWidget && ThemeSettings.get() != null) {
                ThemeInterface themeInterface = ThemeSettings.get().getPack();
                mTextColor = ThemeSettings.get().getClockTimeColor();
                mShadowColor = ThemeSettings.get().getClockTimeShadowColor();
                mTypeface = themeInterface.getWidgetTypeface();
            }
        } else {
            mTextColor = Color.WHITE;
            mShadowColor = 0x1f000000;
            tv.setText("0");
        }

        // When neither the theme nor a lock pack gave a typeface, the bundled font is loaded.
        if (mTypeface == null)
            mTypeface = TypefaceHelper.get(getContext(), "font/helveticanue.ttf");


        tv.setTypeface(mTypeface);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
        tv.setTextColor(mTextColor);

        if (mShadowColor != 0)
            tv.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);

        myTextView = tv;

        return tv;
    }

    public void setLockPack(LockInterface pack) {
        mTextColor = pack.getColor("clock_time", Color.WHITE);
        mShadowColor = pack.getColor("clock_time_shadow", 0x1f000000);
        mTypeface = pack.getTimeTypeface();
        // The new values are stored before the check, so views made later still use them.
        if (myTextView == null) return;
        applyToAllChildren(mTextColor, mTypeface, mShadowColor);
    }

    public void updateTypeface(Typeface tf) {
        this.mTypeface = tf;
        // Both children get the face, so the digit keeps one face while it switches.
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof TextView) ((TextView) getChildAt(i)).setTypeface(tf);
        }
    }

    public void toAmoledUI() {
        if (myTextView == null) return;
        // Overrides the color for display only; the stored color and shadow stay in place for
        // reset.
        applyToAllChildren(Color.WHITE, mTypeface, Color.TRANSPARENT);
    }

    @Override
    public void reset() {
        if (myTextView == null) return;
        applyToAllChildren(mTextColor, mTypeface, mShadowColor);
    }


    /**
     * A null typeface leaves each child's face unchanged. The shadow argument only chooses whether
     * the stored shadow is applied or cleared: any value other than TRANSPARENT applies
     * mShadowColor, so toAmoledUI clears it.
     */
    private void applyToAllChildren(int color, Typeface typeface, int shadow) {
        for (int i = 0; i < getChildCount(); i++) {
            final View v = getChildAt(i);
            if (v instanceof TextView) {
                final TextView tv = (TextView) v;
                tv.setTextColor(color);
                if (typeface != null)
                    tv.setTypeface(typeface);

                if (shadow != Color.TRANSPARENT)
                    tv.setShadowLayer(mShadowRadius, mShadowDx, mShadowDy, mShadowColor);
                else
                    tv.getPaint().clearShadowLayer();
            }
        }
    }

}
