package com.welrovan.smart.android.beta.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.welrovan.smart.android.beta.settings.AppSettings;

/**
 * A preview of one app icon with its label, as the drawer and the desktop draw it. The settings
 * screens use it to show what a label, shadow, two-line or size option looks like.
 */
public class PagedViewIcon extends TextView {

    /** Icon and label size at 100 %. */
    private static final int BASE_ICON_DP = 48;
    private static final float BASE_TEXT_SP = 12f;

    private Drawable mIcon;
    private int mIconPercent = 100;
    private int mTextPercent = 100;
    private boolean mTextVisible = true;
    private CharSequence mTitle = "";

    public PagedViewIcon(Context context) {
        this(context, null);
    }

    public PagedViewIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagedViewIcon(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setEllipsize(TextUtils.TruncateAt.END);
        setSingleLine(true);
        setCompoundDrawablePadding((int) dp(4));
        // Starts from the stored sizes, so a preview opens as the launcher draws it.
        AppSettings settings = isInEditMode() ? null : AppSettings.get();
        if (settings != null) {
            mIconPercent = Math.round(settings.getIconSizeModifier() * 100);
            mTextPercent = Math.round(settings.getIconTextSizeModifier() * 100);
        }
        updateTextSize();
        setShadowsEnabled(true);
    }

    /** Label and icon in the default label colour. */
    public void applyDirect(String title, int iconRes) {
        applyDirect(getCurrentTextColor(), title, iconRes);
    }

    public void applyDirect(int color, String title, int iconRes) {
        mTitle = title;
        setTextColor(color);
        mIcon = ContextCompat.getDrawable(getContext(), iconRes);
        super.setText(mTextVisible ? mTitle : "");
        updateIcon();
    }

    public void setShadowsEnabled(boolean enabled) {
        if (enabled) {
            setShadowLayer(dp(2), 0, dp(1), Color.argb(0xaa, 0, 0, 0));
        } else {
            setShadowLayer(0, 0, 0, Color.TRANSPARENT);
        }
    }

    public void setTwoLineLabel(boolean twoLines) {
        setSingleLine(!twoLines);
        setMaxLines(twoLines ? 2 : 1);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    public void setTextVisibility(boolean visible) {
        mTextVisible = visible;
        super.setText(visible ? mTitle : "");
    }

    /** Icon size in percent of the normal size (100). */
    public void onUpdatePreview(int percent) {
        mIconPercent = percent;
        updateIcon();
    }

    /** Label size in percent of the normal size (100). */
    public void onUpdatePreviewText(int percent) {
        mTextPercent = percent;
        updateTextSize();
    }

    public int getIconSizePx() {
        return Math.round(dp(BASE_ICON_DP) * mIconPercent / 100f);
    }

    private void updateIcon() {
        if (mIcon == null) return;
        int size = getIconSizePx();
        mIcon.setBounds(0, 0, size, size);
        setCompoundDrawables(null, mIcon, null, null);
    }

    private void updateTextSize() {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, BASE_TEXT_SP * mTextPercent / 100f);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }
}
