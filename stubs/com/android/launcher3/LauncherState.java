/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

/** The launcher's screens: home, all apps, search, option menu and desktop effect editing. */
public class LauncherState {
    public static final LauncherState NORMAL = new LauncherState(0, "NORMAL");
    public static final LauncherState ALL_APPS = new LauncherState(1, "ALL_APPS");
    public static final LauncherState SEARCH = new LauncherState(2, "SEARCH");
    public static final LauncherState OPTION_MENU = new LauncherState(3, "OPTION_MENU");
    public static final LauncherState EDIT_MODE = new LauncherState(4, "EDIT_MODE");

    public final int ordinal;
    private final String mName;

    private LauncherState(int ordinal, String name) {
        this.ordinal = ordinal;
        mName = name;
    }

    @Override
    public String toString() {
        return mName;
    }
}
