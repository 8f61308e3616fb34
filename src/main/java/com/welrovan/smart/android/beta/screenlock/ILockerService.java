package com.welrovan.smart.android.beta.screenlock;

import android.app.Service;
import android.content.Context;

import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController;
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay;

public interface ILockerService {
    BaseNotificationController getNotificationController();

    Service getContainerService();

    Context getLocalizedContext();

    MusicOverlay getMusicOverlay();

    void onUnlock();
}
