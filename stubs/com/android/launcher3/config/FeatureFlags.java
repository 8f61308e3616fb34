/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.config;

/** Build-time switches. */
public final class FeatureFlags {
    public static class BooleanFlag {
        private final boolean mValue;

        public BooleanFlag(boolean value) {
            mValue = value;
        }

        public boolean get() {
            return mValue;
        }
    }

    /** When on, there is no all-apps button and the page indicator opens all apps. */
    public static final BooleanFlag NO_ALL_APPS_ICON = new BooleanFlag(false);

    private FeatureFlags() {
    }
}
