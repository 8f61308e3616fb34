package com.welrovan.smart.android.beta.search.utils;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Log;

/**
 * Switches the camera torch through CameraManager. The torch used is the first back-facing
 * camera with a flash unit, or any camera with one when no back camera has it.
 */
public class FlashlightController {
    private static final String TAG = "FlashlightController";

    private final CameraManager mCameraManager;
    private String mCameraId;
    private boolean mCameraIdRead;

    public FlashlightController(Context context) {
        mCameraManager = (CameraManager) context.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
    }

    public boolean isFlashlightAvailable() {
        return getCameraId() != null;
    }

    /** Turns the torch on (true) or off (false); does nothing on devices without one. */
    public void toggleFlashlight(boolean enabled) {
        String id = getCameraId();
        if (id == null) return;
        try {
            mCameraManager.setTorchMode(id, enabled);
        } catch (CameraAccessException | IllegalArgumentException e) {
            Log.w(TAG, "Torch not switched " + (enabled ? "on" : "off"), e);
        }
    }

    private synchronized String getCameraId() {
        if (mCameraIdRead) return mCameraId;
        if (mCameraManager == null) return null;
        String anyWithFlash = null;
        try {
            for (String id : mCameraManager.getCameraIdList()) {
                CameraCharacteristics c = mCameraManager.getCameraCharacteristics(id);
                Boolean flash = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flash == null || !flash) continue;
                Integer facing = c.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    mCameraId = id;
                    break;
                }
                if (anyWithFlash == null) anyWithFlash = id;
            }
            if (mCameraId == null) mCameraId = anyWithFlash;
            mCameraIdRead = true;
        } catch (CameraAccessException | RuntimeException e) {
            // Left unread, so a later call tries again once the camera service answers.
            Log.w(TAG, "Cameras not readable", e);
        }
        return mCameraId;
    }
}
