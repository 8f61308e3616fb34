/*
 * Loads fonts from assets once per path and hands out the same Typeface on later calls.
 */
package com.welrovan.smart.android.beta.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads typefaces from the app's assets once and keeps them; null when the asset cannot be read.
 */
public final class TypefaceHelper {
    private static final Map<String, Typeface> cache = new HashMap<>();

    private TypefaceHelper() {
    }

    public static Typeface get(Context context, String assetPath) {
        synchronized (cache) {
            // The whole load runs under the lock, so two callers asking for the same path never
            // load it twice.
            if (cache.containsKey(assetPath)) return cache.get(assetPath);
            Typeface typeface;
            try {
                typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), assetPath);
            } catch (Exception e) {
                typeface = null;
            }
            // Failures are not stored, so a later call tries to read the asset again.
            if (typeface != null) cache.put(assetPath, typeface);
            return typeface;
        }
    }
}
