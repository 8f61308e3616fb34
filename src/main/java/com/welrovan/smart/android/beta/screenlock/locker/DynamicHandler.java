/*
 * Keeps the lock screen's clock and battery indicator current and applies the theme's look to the
 * clock, date and battery views. onInit binds the views, loads the camera icon and date typeface
 * on the IO thread and applies them on the main thread, sets colour mode, then registers for time
 * and battery broadcasts. The receiver turns each broadcast into a message, and UpdateHandler,
 * holding only a weak reference, passes it to handleTimeUpdate or handleBatteryUpdate. onAmoledUI
 * and onColorMode dereference the bound views, so they need onInit to have run first.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.beta.common.ContextCompat;

import com.welrovan.smart.android.beta.booster.DigitalClockView;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.utils.TypefaceHelper;

import java.lang.ref.WeakReference;

public class DynamicHandler {
    /**
     * Message codes; a battery message carries the status in arg1 and the level in arg2.
     */
    private static final int MSG_TIME_UPDATE = 301;
    private static final int MSG_BATTERY_UPDATE = 302;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) { 
                mHandler.sendMessage(mHandler.obtainMessage(MSG_TIME_UPDATE));
            } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // A missing level arrives as 0, which sets the text to "0%" and leaves the icon
                // unchanged.
                final int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                Message finishMessage = mHandler.obtainMessage(MSG_BATTERY_UPDATE, status, level);
                mHandler.sendMessage(finishMessage);
            }
        }
    };
    private boolean isAmoled = false;
    private DigitalClockView mClockView;
    private TextView tvAm;
    private TextView tvDate;
    private TextView tvBattery;
    private ImageView imageBattery;
    private ImageButton cameraButton;
    private boolean registered = false;
    /**
     * Handler's no-argument constructor binds to the Looper of the constructing thread, so this
     * object must be created on a thread that has one.
     */
    private final UpdateHandler mHandler = new UpdateHandler(this);
    private LockInterface lockInterface;

    /**
     * BATTERY_STATUS_CHARGING always shows the charging icon.
     * Otherwise the ranges 1–10, 11–30, 31–50, 51–70, 71–90 and above 90 pick battery_1 to
     * battery_6; a level of 75, for example, gives battery_5. A level of 0 or below leaves the
     * previous icon in place. tvBattery must be set whenever imageBattery is.
     */
    protected void handleBatteryUpdate(int status, int level) {
        // Guards calls that come before onInit has bound the views.
        if (imageBattery == null) {
            return;
        }
        tvBattery.setText(level + "%");
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            setImage(imageBattery, "battery_0", R.drawable.lock_battery_charging);
        } else {
            if (level > 0 && level <= 10) {
                setImage(imageBattery, "battery_1", R.drawable.lock_battery_0);
            } else if (level > 10 && level <= 30) {
                setImage(imageBattery, "battery_2", R.drawable.lock_battery_20);
            } else if (level > 30 && level <= 50) {
                setImage(imageBattery, "battery_3", R.drawable.lock_battery_40);
            } else if (level > 50 && level <= 70) {
                setImage(imageBattery, "battery_4", R.drawable.lock_battery_60);
            } else if (level > 70 && level <= 90) {
                setImage(imageBattery, "battery_5", R.drawable.lock_battery_80);
            } else if (level > 90) {
                setImage(imageBattery, "battery_6", R.drawable.lock_battery_100);
            }
        }
    }

    /**
     * With a theme, the bitmap loads on the IO thread and is set on the main thread, and def is
     * used if the bitmap is null or recycled. Without a theme, def is set right away.
     */
    public void setImage(ImageView view, String key, int def) {
        if (lockInterface != null) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                Bitmap bitmap = lockInterface.loadBitmap(key);
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        view.setImageBitmap(bitmap);
                    } else {
                        view.setImageResource(def);
                    }
                });
            });
        } else {
            view.setImageResource(def);
        }
    }

    protected void handleTimeUpdate() {
        if (mClockView != null) {
            // Passes true on every tick, time change and time zone change.
            mClockView.setCurrentTime(true);
        }
    }

    void onAmoledUI() {
        tvDate.setTextColor(Color.WHITE);
        tvAm.setTextColor(Color.WHITE);
        tvBattery.setTextColor(Color.WHITE);
        imageBattery.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        cameraButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        mClockView.toAmoledUI();
        isAmoled = true;
    }

    void onColorMode() {
        // Without a theme nothing changes, and isAmoled keeps its previous value.
        if (lockInterface == null) return;
        // Each theme key falls back to 0xFFFAFAFA when the theme does not define it.
        tvDate.setTextColor(lockInterface.getColor("clock_date", 0xFFFAFAFA));
        tvAm.setTextColor(lockInterface.getColor("clock_am", 0xFFFAFAFA));
        tvBattery.setTextColor(lockInterface.getColor("battery_text", 0xFFFAFAFA));
        isAmoled = false;
        cameraButton.clearColorFilter();
        imageBattery.clearColorFilter();
        mClockView.toColorUI();
    }

    public void onInit(Service context, View view, LockInterface lockInterface) {
        this.lockInterface = lockInterface;
        mClockView = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.digitalClockView);
        mClockView.updateLockPack(lockInterface);
        tvDate = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.date_view);
        tvAm = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.am_view);
        tvBattery = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.text_battery_value);
        imageBattery = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_battery_indicator);
        cameraButton = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_camera);
        if (lockInterface != null) {
            try {
                AppExecutors.INSTANCE.executeOnIoThread(() -> {
                    // Reads the field rather than the parameter; both hold the same object, since
                    // the field was just assigned.
                    Drawable drawable = this.lockInterface.loadDrawable("camera");
                    Typeface typeFace = this.lockInterface.getDateTypeface();
                    if (typeFace == null) {
                        // Falls back to the bundled font when the theme gives no date typeface.
                        typeFace = TypefaceHelper.get(tvBattery.getContext(), "font/helveticanue.ttf");
                    }
                    Typeface finalTypeFace = typeFace;
                    AppExecutors.INSTANCE.executeOnMainThread(() -> {
                        if (drawable != null && cameraButton != null) {
                            cameraButton.setImageDrawable(drawable);
                        }
                        if (finalTypeFace != null) {
                            tvAm.setTypeface(finalTypeFace);
                            tvDate.setTypeface(finalTypeFace);
                            tvBattery.setTypeface(finalTypeFace);
                        }
                    });
                });
            } catch (Exception ignored) {
            }
        }
        // Applied before register so the first battery update draws onto themed views.
        onColorMode();
        register(context);
    }

    public void register(Service context) {
        try {
            // Runs on every call, even when the receiver is already registered, so a repeated
            // register refreshes the clock.
            handleTimeUpdate();
            if (registered){
                return;
            }

            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // A null receiver registers nothing; the call only returns the last sticky battery
                // intent. From API 33 an export flag is required.
                batteryIntent = context.registerReceiver(null, batteryFilter, Context.RECEIVER_EXPORTED);
            } else {
                batteryIntent = context.registerReceiver(null, batteryFilter);
            }
            int level = -1;
            if (batteryIntent != null) {
                level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            int status = -1;
            if (batteryIntent != null) {
                status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
            }
            // Without a sticky intent the level stays -1 and the indicator waits for the first
            // broadcast.
            if (level != -1) {
                handleBatteryUpdate(status, level);
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
            filter.addAction(Intent.ACTION_TIME_CHANGED);
            filter.addAction(Intent.ACTION_BATTERY_CHANGED);

            ContextCompat.registerReceiver(context, mReceiver, filter,
                    ContextCompat.RECEIVER_EXPORTED);
            // Set only after registration succeeds; an exception is swallowed and leaves this
            // false, so a later register retries.
            registered = true;
        } catch (Exception ignored) {
        }
    }

    public void unRegister(Service context) {
        try {
            if (registered) {
                context.unregisterReceiver(mReceiver);
            }
            // Cleared even when nothing was registered, so calling this twice is harmless.
            registered = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The weak reference means queued messages do not keep DynamicHandler alive, and messages that
     * arrive after it has been collected are dropped.
     */
    private static class UpdateHandler extends Handler {
        private final WeakReference<DynamicHandler> weakReference;

        UpdateHandler(DynamicHandler handler) {
            weakReference = new WeakReference<>(handler);
        }

        @Override
        public void handleMessage(Message msg) {
            DynamicHandler self = weakReference.get();
            if (self == null) return;
            switch (msg.what) {
                case MSG_TIME_UPDATE:
                    self.handleTimeUpdate();
                    break;

                case MSG_BATTERY_UPDATE:
                    self.handleBatteryUpdate(msg.arg1, msg.arg2);
                    break;
            }
        }
    }
}
