/*
 * Static helpers over AppSettings for the drawer grid size, two boolean preferences, two-line
 * labels and drawer style.
 */
package com.welrovan.smart.androidx.utils;

import android.content.Context;

import com.welrovan.smart.android.beta.settings.AppSettings;

public class LeanSettings {

    private LeanSettings() {
    }

    public static final String ONE_FINGER_DOWN = "pref_one_finger_down";
    public static final String TWO_FINGER_DOWN = "pref_two_finger_down";
    private static final boolean ONE_FINGER_DOWN_DEFAULT = true;
    private static final boolean TWO_FINGER_DOWN_DEFAULT = true;
    public static final String SYSTEM_DEFAULT_ICON_PACK = "com.welrovan.smart.android.beta";
    public static final int SYSTEM_DEFAULT_ICON_RES_ID = -10;

    /**
     * A stored -1 means unset. The caller's default is then returned and saved, so later calls
     * return it even if a different default is passed. For example, stored -1 with default 5
     * stores and returns 5.
     */
    public static int getAllAppsGridColumns(int defaultValue) {
        int columns = AppSettings.get().getDrawerColumnCount();
        if (columns == -1) {
            columns = defaultValue;
            AppSettings.get().setDrawerColumnCount(defaultValue);
        }
        return columns;
    }

    public static int getAllAppsGridRows(int defaultValue) {
        int rows = AppSettings.get().getDrawerRowCount();
        // Same rule as the columns: -1 is replaced by defaultValue, which is also saved.
        if (rows == -1) {
            rows = defaultValue;
            AppSettings.get().setDrawerRowCount(defaultValue);
        }
        return rows;
    }

    public static void setOneFingerDownEnabled(boolean value) {
        AppSettings.get().setBool(ONE_FINGER_DOWN, value);
    }

    /**
     * Returns true when the key has never been written.
     */
    public static boolean isOneFingerDownEnabled() {
        return AppSettings.get().getBool(ONE_FINGER_DOWN, ONE_FINGER_DOWN_DEFAULT);
    }

    public static void setTwoFingerDownEnabled(boolean value) {
        AppSettings.get().setBool(TWO_FINGER_DOWN, value);
    }

    public static boolean isTwoFingerDownEnabled() {
        return AppSettings.get().getBool(TWO_FINGER_DOWN, TWO_FINGER_DOWN_DEFAULT);
    }

    public static boolean shouldAllowTwoLineLabels(Context context) {
        return AppSettings.get(context).useTwoLineLabels();
    }

    public static boolean isDrawerHorizontal(Context context) {
        // True only when the stored drawer style equals the Pager type's value.
        return AppSettings.get(context).getDrawerStyle() == AppSettings.DrawerType.Pager.getValue();
    }

}
