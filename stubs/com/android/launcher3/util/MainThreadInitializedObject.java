/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import android.content.Context;

/** One shared instance per process, made from the application context on first use. */
public class MainThreadInitializedObject<T> {
    public interface ObjectProvider<T> {
        T get(Context context);
    }

    private final ObjectProvider<T> mProvider;
    private T mValue;

    public MainThreadInitializedObject(ObjectProvider<T> provider) {
        mProvider = provider;
    }

    public synchronized T get(Context context) {
        if (mValue == null) mValue = mProvider.get(context.getApplicationContext());
        return mValue;
    }

    public synchronized T getNoCreate() {
        return mValue;
    }

    /** Drops the instance; the next get makes a fresh one. */
    public synchronized void reset() {
        mValue = null;
    }
}
