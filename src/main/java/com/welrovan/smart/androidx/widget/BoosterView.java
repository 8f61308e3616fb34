/*
 * A menu text view that starts a memory boost from a click or from a local broadcast received
 * while it is attached. A click goes through the launcher activity's boost when the view sits in
 * one, and otherwise straight to boost(). boost() walks the installed apps on the IO thread,
 * compares available memory before and after, and builds a message and a success flag that it
 * hands back on the main thread.
 */
package com.welrovan.smart.androidx.widget;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.androidx.NexusLauncherActivity;

import java.util.List;

/**
 * The boost button of the option menu. A tap, or a local ACTION_BOOST broadcast (gestures,
 * first-launch dialog), ends the background processes of other apps and reports the memory
 * freed to the launcher's onBoostCompleted.
 */
public class BoosterView extends TextView {
    public static final String ACTION_BOOST = "com.welrovan.smart.android.beta.action.ACTION_BOOST";
    private static final String TAG = "BoosterView";

    private boolean mBoosting;

    private final BroadcastReceiver mBoostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BOOST.equals(intent.getAction())) boost();
        }
    };

    public BoosterView(Context context) {
        this(context, null);
    }

    public BoosterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> {
            if (getContext() instanceof NexusLauncherActivity) {
                ((NexusLauncherActivity) getContext()).boost("MenuScreen");
            } else {
                boost();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so a detached view never boosts.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBoostReceiver, new IntentFilter(ACTION_BOOST));
    }

    @Override
    protected void onDetachedFromWindow() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBoostReceiver);
        super.onDetachedFromWindow();
    }

    /** Runs one boost at a time on the IO thread; the result is reported on the main thread. */
    public void boost() {
        // mBoosting is cleared only in the main-thread callback, so a tap or broadcast during a
        // running boost is dropped.
        if (mBoosting) return;
        mBoosting = true;
        final Context context = getContext().getApplicationContext();
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            long before = availableMemory(am);
            int killed = 0;
            boolean success = true;
            try {
                PackageManager pm = context.getPackageManager();
                List<ApplicationInfo> apps = pm.getInstalledApplications(0);
                for (ApplicationInfo app : apps) {
                    // System apps and this app are skipped; killed counts packages asked, not
                    // processes actually ended.
                    if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                    if (app.packageName.equals(context.getPackageName())) continue;
                    am.killBackgroundProcesses(app.packageName);
                    killed++;
                }
            } catch (Exception e) {
                Log.w(TAG, "boost failed", e);
                success = false;
            }
            // Available memory can fall in the meantime, so a negative difference becomes 0;
            // integer division gives whole MB, e.g. 3,000,000 bytes gives 2.
            long freedMb = Math.max(0, availableMemory(am) - before) / (1024 * 1024);
            // A failure takes precedence; otherwise at least 1 MB freed is reported, and below
            // that the count of packages asked.
            final String message = !success ? context.getString(R.string.boost_failed)
                    : freedMb > 0 ? context.getString(R.string.boost_freed, freedMb)
                    : context.getString(R.string.boost_already, killed);
            final boolean ok = success;
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                mBoosting = false;
                // The result reaches only a launcher activity; in any other context the flag is
                // cleared and nothing is shown.
                if (getContext() instanceof NexusLauncherActivity) {
                    ((NexusLauncherActivity) getContext()).onBoostCompleted(message, ok);
                }
            });
        });
    }

    private static long availableMemory(ActivityManager am) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);
        return info.availMem;
    }
}
