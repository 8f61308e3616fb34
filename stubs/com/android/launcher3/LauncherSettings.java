/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.ContentResolver;
import android.os.Bundle;

import com.android.launcher3.model.BgDataModel;

/** Constants of the launcher's items, and calls into its data. */
public class LauncherSettings {
    public static final class Favorites {
        public static final int CONTAINER_DESKTOP = -100;
        public static final int CONTAINER_HOTSEAT = -101;

        public static final int ITEM_TYPE_APPLICATION = 0;
        public static final int ITEM_TYPE_FOLDER = 2;
    }

    public static final class Settings {
        public static final String METHOD_NEW_SCREEN_ID = "generate_new_screen_id";
        public static final String EXTRA_VALUE = "value";

        /**
         * Runs a launcher data method. "generate_new_screen_id" returns, under "value", one more
         * than the highest screen id in use. The data lives in this process's model, so the
         * resolver is not consulted.
         */
        public static Bundle call(ContentResolver cr, String method) {
            LauncherAppState app = LauncherAppState.getInstanceNoCreate();
            if (app == null) throw new IllegalStateException("The launcher model is not loaded");
            if (!METHOD_NEW_SCREEN_ID.equals(method)) {
                throw new IllegalArgumentException("Unknown launcher method " + method);
            }
            BgDataModel data = app.getModel().getBgDataModel();
            Bundle result = new Bundle();
            result.putInt(EXTRA_VALUE, data.generateNewScreenId());
            return result;
        }
    }
}
