/*
 * Binds the lock screen's three quick toggles and builds the launch intents for its shortcut
 * buttons. init looks up the torch, ringer and auto-rotate boxes in the panel. It sets each box
 * from the device's current state and gives it a listener that writes the change back. If the
 * write is refused, the box is flipped back. setTheme reads the same fields, so it is only useful
 * after init. The static helpers resolve a tag to an installed app's intent and wrap it in a
 * one-shot PendingIntent.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.AlarmClock;
import android.provider.Settings;
import android.view.View;

import com.welrovan.smart.android.beta.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.beta.search.utils.FlashlightController;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.widget.R;

import java.util.List;

/**
 * The quick toggles of the lock screen's control panel (torch, ringer, auto-rotate) and the
 * launch intents of its shortcuts (calculator, clock, camera).
 */
public class ControlPanelHandler {
    private StateCheckBox torch, ring, rotate;

    /**
     * Any toggle missing from the panel layout is left null and skipped here and in setTheme.
     */
    public void init(Service service, View controlPanel, ServiceLayout layout, ScreenLock screenLock) {
        torch = controlPanel.findViewById(R.id.check_control_torch);
        ring = controlPanel.findViewById(R.id.check_control_ring);
        rotate = controlPanel.findViewById(R.id.check_control_rotate);
        if (torch != null) {
            // The torch always starts unchecked because its state is not read from the device. The
            // controller is fetched from screenLock on every change, so a controller that is set
            // later is still used.
            torch.setChecked(false);
            torch.setOnCheckedChangeListener((box, checked) -> {
                FlashlightController controller = screenLock.getFlashLightController();
                if (controller != null) controller.toggleFlashlight(checked);
            });
        }
        final AudioManager audio = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
        if (ring != null && audio != null) {
            // Only the normal ringer mode shows as checked, so silent and vibrate both show
            // unchecked. Unchecking always switches to vibrate, never to silent.
            ring.setChecked(audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
            ring.setOnCheckedChangeListener((box, checked) -> {
                try {
                    audio.setRingerMode(checked ? AudioManager.RINGER_MODE_NORMAL : AudioManager.RINGER_MODE_VIBRATE);
                } catch (SecurityException e) {
                    // The system refused the mode change, so the box is flipped back to match the
                    // unchanged ringer mode.
                    box.setChecked(!checked);
                }
            });
        }
        if (rotate != null) {
            // A value of 1 means auto-rotate is on. A missing setting reads as the default 0 and
            // shows unchecked.
            rotate.setChecked(Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1);
            rotate.setOnCheckedChangeListener((box, checked) -> {
                // Writing system settings needs the user's leave; without it the box goes back.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(service)) {
                    box.setChecked(!checked);
                    return;
                }
                Settings.System.putInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, checked ? 1 : 0);
            });
        }
    }

    /**
     * Tints the toggles with the theme colours (StateCheckBox's shared colours).
     */
    public void setTheme(View controlPanel, LockInterface lockInterface) {
        for (StateCheckBox box : new StateCheckBox[]{torch, ring, rotate}) {
            if (box != null) box.updateTint();
        }
    }

    private static PendingIntent toPendingIntent(Context context, Intent intent) {
        if (intent == null) return null;
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code comes from the uptime, so separate calls usually get separate
        // PendingIntents instead of matching an earlier one with the same intent.
        return PendingIntent.getActivity(context, (int) SystemClock.elapsedRealtime(), intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static PendingIntent getCalcApp(Service service) {
        return toPendingIntent(service, getIntentByTag(service, "app_calculator"));
    }

    public static PendingIntent getClock(Service service) {
        return toPendingIntent(service, getIntentByTag(service, "app_clock"));
    }

    /**
     * The launch intent of the app behind a tag (app_camera, app_calculator, app_clock), or null
     * when none is installed.
     */
    public static Intent getIntentByTag(Context context, String tag) {
        PackageManager pm = context.getPackageManager();
        Intent intent;
        switch (tag) {
            case "app_camera":
                intent = new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
                break;
            case "app_clock":
                intent = new Intent(AlarmClock.ACTION_SHOW_ALARMS);
                break;
            case "app_calculator":
                intent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_CALCULATOR);
                break;
            default:
                return null;
        }
        try {
            List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
            if (infos.isEmpty()) return null;
            ResolveInfo info = infos.get(0);
            // The package's own launcher entry is preferred. For a calculator found through the
            // selector intent, this opens the app's main screen.
            Intent launch = pm.getLaunchIntentForPackage(info.activityInfo.packageName);
            if (launch != null) return launch;
            // The package has no launcher entry, so the original action is kept and aimed
            // explicitly at the first matching activity.
            return new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        } catch (Exception e) {
            return null;
        }
    }
}
