/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.util;

import java.util.ArrayList;

/** A list of runnables run together later. Once destroyed, added runnables run at once. */
public class RunnableList {
    private ArrayList<Runnable> mList;
    private boolean mDestroyed;

    public void add(Runnable runnable) {
        if (runnable == null) return;
        if (mDestroyed) {
            runnable.run();
            return;
        }
        if (mList == null) mList = new ArrayList<>();
        mList.add(runnable);
    }

    public void remove(Runnable runnable) {
        if (mList != null) mList.remove(runnable);
    }

    public void clear() {
        if (mList != null) mList.clear();
    }

    public void executeAllAndClear() {
        if (mList == null) return;
        ArrayList<Runnable> copy = new ArrayList<>(mList);
        mList.clear();
        for (Runnable r : copy) r.run();
    }

    public void executeAllAndDestroy() {
        mDestroyed = true;
        executeAllAndClear();
    }
}
