/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.views;

import com.android.launcher3.Launcher;
import com.android.launcher3.widget.picker.WidgetsFullSheet;

/** Actions of the home screen options. */
public class OptionsPopupView {
    /** Opens the widget list over the launcher. */
    public static void openWidgets(Launcher launcher) {
        WidgetsFullSheet.show(launcher);
    }

    private OptionsPopupView() {
    }
}
