/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

/**
 * Decides which launchable activities all apps lists. The launcher builds the filter named by
 * the string resource app_filter_class (a class with a (Context) constructor), or this plain
 * filter when the name is empty.
 */
public class AppFilter {
    protected final Context mContext;

    public AppFilter(Context context) {
        mContext = context;
    }

    public static AppFilter newInstance(Context context) {
        String name = context.getString(R.string.app_filter_class);
        if (!TextUtils.isEmpty(name)) {
            try {
                return (AppFilter) Class.forName(name).getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException | ClassCastException e) {
                Log.e("AppFilter", "Cannot create app filter " + name, e);
            }
        }
        return new AppFilter(context);
    }

    /** The plain filter lists every activity that names a component. */
    public boolean shouldShowApp(ComponentName app, UserHandle user) {
        return app != null;
    }
}
