package com.welrovan.smart.android.beta.theme;

import android.graphics.Typeface;

/**
 * The launcher theme as the widgets and screens read it.
 */
public interface ThemeInterface {
    /**
     * True for a light theme (dark text on light surfaces).
     */
    boolean isLight();

    /**
     * Font of the clock widget, or null for the default font.
     */
    Typeface getWidgetTypeface();

    int getColor(String name, int defaultColor);
}
