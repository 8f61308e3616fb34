package com.welrovan.smart.android.beta.screenlock.locker;

import android.app.PendingIntent;

import com.welrovan.smart.android.beta.search.utils.FlashlightController;
import com.welrovan.smart.android.beta.theme.LockInterface;

public interface ScreenLock {
    void onStart(LockInterface lockInterface);

    void onScreenOn();

    void onScreenOff();

    void onStop(boolean destroy);

    void clearPendingIntent();

    void show(LockInterface lockInterface);

    void hide();

    void reset(LockInterface lp);

    void setNotificationClick(String key, PendingIntent pi);

    boolean isNull();

    FlashlightController getFlashLightController();

    boolean isAdded();
}
