package com.welrovan.smart.androidx.utils;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches system settings keys and reports changes of the first key as a boolean (an int setting
 * equal to 1; settings that are not ints, or unset, count as 1).
 */
public interface SettingsObserver {

    void register(String settingsKey, String... dependentSettingKeys);

    void unregister();

    void onSettingChanged(boolean keySettingEnabled);

    /** Watches keys of Settings.Secure. */
    abstract class Secure extends ContentObserver implements SettingsObserver {
        private final ContentResolver mResolver;
        private String mKeySetting;

        public Secure(ContentResolver resolver) {
            super(new Handler(Looper.getMainLooper()));
            mResolver = resolver;
        }

        /** Starts watching and reports the current value once at once. */
        @Override
        public void register(String settingsKey, String... dependentSettingKeys) {
            mKeySetting = settingsKey;
            mResolver.registerContentObserver(Settings.Secure.getUriFor(settingsKey), false, this);
            for (String key : dependentSettingKeys) {
                mResolver.registerContentObserver(Settings.Secure.getUriFor(key), false, this);
            }
            onChange(true);
        }

        @Override
        public void unregister() {
            mResolver.unregisterContentObserver(this);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            onSettingChanged(Settings.Secure.getInt(mResolver, mKeySetting, 1) == 1);
        }
    }
}
