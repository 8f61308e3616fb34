/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.android.launcher3.model.data.ItemInfoWithIcon;

/** An app icon with its label below; the item is its tag. */
public class BubbleTextView extends TextView {
    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mShowDot;
    protected int mIconSize;

    public BubbleTextView(Context context) {
        this(context, null);
    }

    public BubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setTextColor(Color.WHITE);
        setShadowLayer(4f, 0f, 1f, 0x88000000);
        setTextSize(InvariantDeviceProfile.INSTANCE.get(context).iconTextSize);
        setFocusable(true);
        mDotPaint.setColor(0xFFE53935);
        // The icon size starts at a fixed 48dp in this stub, unlike Launcher3's BubbleTextView,
        // which takes it from the device profile; callers change it with setIconSize.
        mIconSize = Math.round(48 * getResources().getDisplayMetrics().density);
    }

    public void setIconSize(int px) {
        mIconSize = px;
    }

    public void applyFromItemInfo(ItemInfoWithIcon info) {
        setTag(info);
        setText(info.title);
        setContentDescription(info.title);
        Drawable icon = info.bitmap == null ? null : new BitmapDrawable(getResources(), info.bitmap.icon);
        setIcon(icon);
    }

    protected void setIcon(Drawable icon) {
        if (icon != null) icon.setBounds(0, 0, mIconSize, mIconSize);
        setCompoundDrawables(null, icon, null, null);
    }

    /** Shows or hides the notification dot. */
    public void applyDotState(boolean show) {
        if (mShowDot != show) {
            mShowDot = show;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mShowDot) {
            float r = mIconSize / 8f;
            float cx = (getWidth() + mIconSize) / 2f - r;
            canvas.drawCircle(cx, getPaddingTop() + r, r, mDotPaint);
        }
    }
}
