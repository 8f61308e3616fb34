package com.welrovan.smart.androidx;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.util.ComponentKey;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the apps launched from the launcher, most recent first, for the search screen's
 * recent row. Kept in the preferences file "app_predictor" as ComponentKey strings.
 */
public class AppPredictor {
    private static final String PREFS = "app_predictor";
    private static final String KEY_RECENT = "recent_apps";
    private static final String SEPARATOR = ";";
    /** How many launches are kept. */
    public static final int MAX_RECENT = 12;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public AppPredictor(Context context) {
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The launched apps, most recent first; entries that no longer parse are skipped. */
    public List<ComponentKey> getRecentApps() {
        List<ComponentKey> keys = new ArrayList<>();
        for (String s : readKeys()) {
            ComponentKey key = ComponentKey.fromString(s, mContext);
            if (key != null) keys.add(key);
        }
        return keys;
    }

    /** Puts the item's app first; items that open no component are ignored. */
    public void addToRecent(ItemInfo info) {
        if (info == null) return;
        ComponentKey key = info.getComponentKey();
        if (key == null) return;
        String keyString = key.toString();
        List<String> keys = readKeys();
        keys.remove(keyString);
        keys.add(0, keyString);
        while (keys.size() > MAX_RECENT) keys.remove(keys.size() - 1);
        mPrefs.edit().putString(KEY_RECENT, TextUtils.join(SEPARATOR, keys)).apply();
    }

    private List<String> readKeys() {
        List<String> keys = new ArrayList<>();
        String stored = mPrefs.getString(KEY_RECENT, "");
        for (String s : stored.split(SEPARATOR)) {
            if (!s.isEmpty() && !keys.contains(s)) keys.add(s);
        }
        return keys;
    }
}
