/*
 * Lets the user pick one action for each of eight home-screen gestures, manage the lock permission
 * and switch gesture feedback. Each gesture row opens a single-choice dialog over
 * R.array.action_gestures, stores the picked index through the matching AppSettings setter and
 * then refreshes every row's summary. The lock row asks for or gives up the device-admin or
 * accessibility permission, depending on the API level. The lock switch is re-read in onResume,
 * after onActivityResult and after each permission step, and feedback is written through its
 * switch's listener.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.lock.DeviceAdminReceiver;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.widget.R;

/**
 * Gestures screen: one row per home-screen gesture (the gestures GestureSwipeController runs and
 * the home tap of handleHomeTap), each choosing one LauncherAction from R.array.action_gestures
 * (indexed by the action id); plus the lock permission (device admin before API 28, the
 * accessibility service from 28) and the gesture feedback switch.
 */
public class GestureNewSettingFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Request code for the device-admin screen; onActivityResult refreshes the lock switch only
     * for this code.
     */
    private static final int REQUEST_DEVICE_ADMIN = 12;

    /**
     * Shows whether the lock permission is held; no change listener is set on it, and its row
     * starts the permission steps instead.
     */
    private CompoundButton swLock;
    private CompoundButton swFeedback;

    public static GestureNewSettingFragment getInstance() {
        return new GestureNewSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gesture_settings, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_gesture;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lin_gesture_double_tap).setOnClickListener(this);
        view.findViewById(com.welrovan.smart.android.beta.R.id.lin_gesture_home).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_up).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_up2).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_down).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_down2).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_pinch).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_unpinch).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_dm).setOnClickListener(this);
        view.findViewById(R.id.lin_gesture_feedback).setOnClickListener(this);

        swLock = view.findViewById(R.id.sw_gesture_dm);
        swFeedback = view.findViewById(R.id.sw_gesture_feedback);
        // Filled in before the listener is attached, so showing the screen stores nothing.
        swFeedback.setChecked(AppSettings.get().isGestureFeedback());
        swFeedback.setOnCheckedChangeListener((button, checked) -> AppSettings.get().setGestureFeedback(checked));
        // getView() already returns the inflated root here, so the summaries can be filled in.
        updateSummaries();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The lock permission can change in the system screens opened from here.
        updateLockSwitch();
    }

    private void updateLockSwitch() {
        // swLock is null until onViewCreated, and getActivity() is null once the fragment is
        // detached.
        if (swLock == null || getActivity() == null) return;
        swLock.setChecked(LauncherAction.isDeviceAdminEnabled(getActivity()));
    }

    private void updateSummaries() {
        View root = getView();
        if (root == null) return;
        AppSettings settings = AppSettings.get();
        // Each summary is the name of the stored action, looked up by its index in the action
        // list.
        setSummary(root, R.id.tv_sub_gesture_double_tap, settings.getGestureDoubleTap());
        setSummary(root, com.welrovan.smart.android.beta.R.id.tv_sub_gesture_home, settings.getGestureHomeAction());
        setSummary(root, R.id.tv_sub_gesture_up, settings.getGestureSwipeUp());
        setSummary(root, R.id.tv_sub_gesture_up2, settings.getGestureSwipeUp2());
        setSummary(root, R.id.tv_sub_gesture_down, settings.getGestureSwipeDown());
        setSummary(root, R.id.tv_sub_gesture_down2, settings.getGestureSwipeDown2());
        setSummary(root, R.id.tv_sub_gesture_pinch, settings.getGesturePinch());
        setSummary(root, R.id.tv_sub_gesture_unpinch, settings.getGestureUnpinch());
    }

    private void setSummary(View root, int id, int action) {
        String[] names = getResources().getStringArray(R.array.action_gestures);
        TextView tv = root.findViewById(id);
        // An action outside the array, such as -1 or an index past the end, shows the first name
        // instead.
        tv.setText(action >= 0 && action < names.length ? names[action] : names[0]);
    }

    @Override
    public void onClick(View v) {
        // The home row's id comes from a different R class than the ids of the other rows.
        int id = v.getId();
        AppSettings settings = AppSettings.get();
        if (id == R.id.lin_gesture_double_tap) {
            // Each row passes its dialog title, its stored action and its setter, so one dialog
            // serves all eight gestures.
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_double_tap, settings.getGestureDoubleTap(), settings::setGestureDoubleTap);
        } else if (id == com.welrovan.smart.android.beta.R.id.lin_gesture_home) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_home_tap, settings.getGestureHomeAction(), settings::setGestureHomeAction);
        } else if (id == R.id.lin_gesture_up) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_swipe_up, settings.getGestureSwipeUp(), settings::setGestureSwipeUp);
        } else if (id == R.id.lin_gesture_up2) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_swipe_up2, settings.getGestureSwipeUp2(), settings::setGestureSwipeUp2);
        } else if (id == R.id.lin_gesture_down) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_swipe_down, settings.getGestureSwipeDown(), settings::setGestureSwipeDown);
        } else if (id == R.id.lin_gesture_down2) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_swipe_down2, settings.getGestureSwipeDown2(), settings::setGestureSwipeDown2);
        } else if (id == R.id.lin_gesture_pinch) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_pinch, settings.getGesturePinch(), settings::setGesturePinch);
        } else if (id == R.id.lin_gesture_unpinch) {
            chooseAction(com.welrovan.smart.android.beta.snakegame.R.string.gesture_unpinch, settings.getGestureUnpinch(), settings::setGestureUnpinch);
        } else if (id == R.id.lin_gesture_feedback) {
            // Toggling the switch runs its listener, which stores the new value.
            swFeedback.toggle();
        } else if (id == R.id.lin_gesture_dm) {
            onLockPermission();
        }
    }

    /**
     * Lets each row pass its AppSettings setter as a method reference.
     */
    private interface ActionSetter {
        void set(int action);
    }

    private void chooseAction(int titleRes, int current, ActionSetter setter) {
        Activity activity = getActivity();
        if (activity == null) return;
        // The stored action preselects its entry, so action ids must match positions in
        // R.array.action_gestures.
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setSingleChoiceItems(R.array.action_gestures, current, (dialog, which) -> {
                    // which is the tapped position, and it is stored unchanged as the action id.
                    setter.set(which);
                    // the pick is written on the disk thread: the rows are read back after it
                    AppExecutors.INSTANCE.executeOnIoThread(() -> AppExecutors.INSTANCE.executeOnMainThread(this::updateSummaries));
                    // The dialog closes on the first tap; its only button is Cancel, which changes
                    // nothing.
                    dialog.dismiss();
                    // The lock action works only with its permission, so it is asked for at once.
                    if (which == LauncherAction.ACTION_LOCK && !LauncherAction.isDeviceAdminEnabled(activity)) {
                        onLockPermission();
                    }
                })
                .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null)
                .show();
    }

    /**
     * Acts on the current permission state. With the permission held, API 28 and up opens the
     * accessibility settings and older APIs drop the device admin; without it, API 28 and up asks
     * through the accessibility alert and older APIs open the system screen to add the admin.
     */
    private void onLockPermission() {
        Activity activity = getActivity();
        if (activity == null) return;
        if (LauncherAction.isDeviceAdminEnabled(activity)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the lock comes from the accessibility service, which only the
                // system screen can turn off.
                AccessibilityUtils.Companion.openAccessibilitySettings(activity);
            } else {
                // Below API 28 the admin is removed from here directly.
                LauncherAction.setDeviceAdminDeactivated(activity);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            AccessibilityUtils.handleAccessibility(activity, com.welrovan.smart.android.beta.snakegame.R.string.pref_accessibility_alert_message, null);
        } else {
            Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
            // The explanation and the receiver component tell the system which admin to add and
            // why.
            intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(com.welrovan.smart.android.beta.snakegame.R.string.pref_dm_explanation));
            intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(activity, DeviceAdminReceiver.class));
            try {
                // The result lands in onActivityResult; if the activity cannot be started, the
                // exception is swallowed and the switch stays as it was.
                startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
            } catch (Exception ignored) {
            }
        }
        // Re-read at once for the in-place removal; steps that open other screens are picked up
        // again in onResume or onActivityResult.
        updateLockSwitch();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DEVICE_ADMIN) updateLockSwitch();
    }
}
