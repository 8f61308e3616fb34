package com.welrovan.smart.android.beta.screenlock.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A toggle button of the control panel: its icon is tinted colorSelect when on and colorDeselect
 * when off. The colours are shared by all boxes and set from the lock theme.
 */
public class StateCheckBox extends ImageView {
    public static int colorSelect = 0xFFFFFFFF;
    public static int colorDeselect = 0xFFC8C8C9;
    private boolean checked;
    private OnCheckedChangeListener listener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(StateCheckBox box, boolean checked);
    }

    public StateCheckBox(Context context) {
        this(context, null);
    }

    public StateCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        updateTint();
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        if (listener != null) listener.onCheckedChanged(this, checked);
        return super.performClick();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        setSelected(checked);
        updateTint();
    }

    public void updateTint() {
        setImageTintList(ColorStateList.valueOf(checked ? colorSelect : colorDeselect));
    }
}
