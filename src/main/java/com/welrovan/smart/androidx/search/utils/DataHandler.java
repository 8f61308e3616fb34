package com.welrovan.smart.androidx.search.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.welrovan.smart.android.beta.common.ContextCompat;

/**
 * Keeps the search data current while the search screen is in a window: app installs, removals
 * and changes reload the apps, contact edits reload the contacts. connectAll and disconnectAll
 * come in pairs; nested pairs are counted.
 */
public class DataHandler {
    private static DataHandler sInstance;

    private final Context mContext;
    private final SearchFactory mFactory;
    private int mConnections;

    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mFactory.reloadApps();
        }
    };

    private final ContentObserver mContactsObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            mFactory.reloadAllContacts();
        }
    };

    /** One instance per application. */
    public static synchronized DataHandler get(Context context) {
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new DataHandler(app);
        }
        return sInstance;
    }

    private DataHandler(Context context) {
        mContext = context;
        mFactory = SearchFactory.getInstance(context);
    }

    public void connectAll() {
        if (mConnections++ > 0) return;
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addDataScheme("package");
        // Package broadcasts come from the system only.
        ContextCompat.registerReceiver(mContext, mPackageReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            mContext.getContentResolver().registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI, true, mContactsObserver);
        } catch (SecurityException ignored) {
            // Without the contacts permission there is nothing to watch.
        }
    }

    public void disconnectAll() {
        if (mConnections == 0 || --mConnections > 0) return;
        mContext.unregisterReceiver(mPackageReceiver);
        mContext.getContentResolver().unregisterContentObserver(mContactsObserver);
    }
}
