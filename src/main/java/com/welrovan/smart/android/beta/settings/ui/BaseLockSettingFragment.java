/*
 * Settings screen for the app's lock screen. It binds the rows and checkboxes of a shared layout
 * to values stored in AppSettings and LockSetting, and turns the lock on or off by broadcasting an
 * enable or disable intent to the app's own package. Changes that need proof or setup go through
 * other screens: passcode and pattern activities verify the current lock or create a new one, an
 * image picker and the subclass's profile activity set the avatar, and system screens grant
 * notification or accessibility access. onActivityResult maps each request code back to the stored
 * mode and the visible rows. Permission setup is a chain of checks run on the IO thread that
 * prompts only for the first missing step and, once every check passes, ticks the enable box on
 * the main thread. setCheck changes a box without running the listener, while direct setChecked
 * calls on the enable box do run it.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.Tool;

import java.io.File;

public abstract class BaseLockSettingFragment extends BaseSettingFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Request codes whose results are routed through onActivityResult. The two create codes are
     * protected so subclasses can start the same flows and get the same result handling.
     */
    private static final int REQUEST_OPEN_ACCESSIBILITY = 9;
    private static final int REQUEST_OPEN_NOTIFICATION_SETTINGS = 8;
    private static final int REQUEST_VERIFY_LOCK = 7;
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    protected static final int REQUEST_CREATE_PASSCODE = 3;
    protected static final int REQUEST_CREATE_PATTERN = 5;

    private static final int REQUEST_PICK_IMAGE = 21;
    private static final int REQUEST_CROP_IMAGE = 22;
    /**
     * The three verify codes are consecutive and follow lock-mode order (0 none, 1 passcode, 2
     * pattern), so onLockType can pass REQUEST_VERIFY_NONE plus the chosen mode: choosing pattern
     * gives 16 + 2 = 18, which is REQUEST_VERIFY_PATT.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;

    private TextView tvPasscodeLength;
    protected TextView tvSecureType;
    private CheckBox cbLockEnable;

    /**
     * Cached LockSetting instance. Read it through lockSetting(), which fills it on first use.
     */
    private LockSetting setting;
    private ImageView imgAvatar;
    /**
     * Records that the accessibility reset dialog was already shown for a killed service, so the
     * next enable attempt shows the restart dialog instead. It is cleared when the basic
     * permissions are missing.
     */
    private boolean restartNeeded = false;

    /**
     * Shows the saved avatar from the app's files, or the default drawable when no file exists.
     * Disk and memory caching are both turned off, so a new image written under the same file name
     * is read from the file rather than from an earlier cached copy.
     */
    private void initUserImage() {
        FragmentActivity activity = getActivity();
        File imgFile = new File(activity.getFilesDir(), "_avatar.png");
        if (imgFile.exists()) {
            Glide.with(activity)
                    .asBitmap()
                    .load(imgFile)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(imgAvatar);
        } else {
            imgAvatar.setImageResource(R.drawable.lock_profile_avatar);
        }
    }

    /**
     * With an avatar on file, a popup offers change or remove. Without one, the image picker opens
     * at once. Removing deletes the file and reloads the view, which then falls back to the
     * default drawable.
     */
    public void onProfileClick(View view) {
        Context context = view.getContext();
        File imgFile = new File(context.getFilesDir(), "_avatar.png");
        PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        if (imgFile.exists()) {
            popupMenu.getMenu().add(0, 2, 2, R.string.lock_change_photo);
            popupMenu.getMenu().add(0, 3, 3, R.string.lock_remove_photo);
            popupMenu.setOnMenuItemClickListener((item) -> {
                // Menu ids 2 and 3 match the items added above. Returning false leaves the click
                // unconsumed by this listener.
                if (item.getItemId() == 2) {
                    pickImage();
                } else if (item.getItemId() == 3) {
                    try {
                        if (imgFile.exists()) {
                            imgFile.delete();
                        }
                    } catch (Exception ignore) {
                    }
                    initUserImage();
                }
                return false;
            });
            popupMenu.show();
        } else {
            pickImage();
        }
    }

    /**
     * Asks for any image type through a chooser. The picked URI comes back under
     * REQUEST_PICK_IMAGE and is passed to the profile activity.
     */
    private void pickImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(com.welrovan.smart.android.beta.widget.R.layout.fragment_screenlock, container, false);
    }

    /**
     * Resets the activity title to the locker title whenever visibility changes, but only while
     * the fragment is attached.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (null != getActivity()) {
            getActivity().setTitle(R.string.setting_title_locker);
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.setting_title_locker;
    }

    /**
     * Hook for subclasses. It is called last in onViewCreated, after every shared row has been
     * bound and filled.
     */
    protected abstract void onInit(View view);

    /**
     * Activity that receives the picked image URI as its intent data. When it returns RESULT_OK,
     * the avatar view is reloaded from the file.
     */
    protected abstract Class<? extends Activity> getProfileClass();

    /**
     * Applies an accessibility change reported from outside. Enabling takes effect only if
     * canDrawLock passes; otherwise the box is unchecked. Disabling unchecks the box without the
     * listener, stores false and broadcasts DISABLE. Calling setChecked directly on the enable box
     * also runs onCheckedChanged.
     */
    public void onAccessibilitySettingChanged(boolean enabled) {
        if (enabled) {
            if (hasPermissions()) {
                cbLockEnable.setChecked(true);
                AppSettings.get().setLockScreenEnable(enabled);
                // Inside this branch enabled is always true, so the broadcast is ENABLE.
                // setPackage limits delivery to this app.
                if (getActivity() != null)
                    getActivity().sendBroadcast(new Intent(enabled ? "com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE" : "com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE").setPackage(getActivity().getPackageName()));
            } else {
                cbLockEnable.setChecked(false);
            }
        } else {
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable, false);
            AppSettings.get().setLockScreenEnable(enabled);
            if (getActivity() != null)
                getActivity().sendBroadcast(new Intent(enabled ? "com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE" : "com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE").setPackage(getActivity().getPackageName()));
        }
    }

    /**
     * Syncs the notification box and the stored flag. It returns early when detached, because
     * lockSetting() needs the activity on first use.
     */
    public void onNotificationSettingChanged(boolean enabled) {
        if (getActivity() == null) return;
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification, enabled);
        lockSetting().setNotificationEnabled(enabled);
    }

    /**
     * Lazily initialises LockSetting with the activity and keeps the shared instance. The first
     * call therefore needs an attached fragment.
     */
    private LockSetting lockSetting() {
        if (setting == null) {
            LockSetting.init(getActivity());
            setting = LockSetting.get();
        }
        return setting;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvSecureType = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.tvsub_lock_security_type);
        tvPasscodeLength = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.tvsub_lock_passcode_length);
        imgAvatar = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.im_avatar);
        cbLockEnable = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable);
        FragmentActivity activity = getActivity();
        if (activity == null) return;


        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_enable).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_avatar).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_vibration).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_security_type).setOnClickListener(BaseLockSettingFragment.this);

        // The notification row is made visible here and handled like the other rows.
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification).setVisibility(View.VISIBLE);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_hide).setOnClickListener(BaseLockSettingFragment.this);

        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode_random).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode_length).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode_change).setOnClickListener(BaseLockSettingFragment.this);

        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern_change).setOnClickListener(BaseLockSettingFragment.this);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern_hide).setOnClickListener(BaseLockSettingFragment.this);

        // The enable box shows as on only when the stored flag is set and the accessibility
        // process has not been killed.
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable, AppSettings.get().isLockScreenEnable() && !AccessibilityUtils.hasProcessKilled(activity));
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_vibration, lockSetting().isVibrationEnabled(false));
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_passcode_random, lockSetting().isRandomKeyboardEnabled(false));
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_pattern_hide, lockSetting().isPatternHidden(false));

        // Notifications show as on only when both the stored flag and the system allow them.
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification, lockSetting().isNotificationEnabled() && Tool.isNotificationEnabled(activity));
        setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_hide, lockSetting().isNotificationHideEnabled());


        // The AMOLED and music-only rows are shown, wired and filled only on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.div_lock_amoled).setVisibility(View.VISIBLE);
            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_amoled).setOnClickListener(BaseLockSettingFragment.this);
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_amoled, lockSetting().isLockAmoledEnabled());

            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music).setVisibility(View.VISIBLE);
            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.div_lock_notification_music).setVisibility(View.VISIBLE);
            view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music).setOnClickListener(BaseLockSettingFragment.this);
            // The music box is on when system notifications are allowed and either music-only or
            // full notifications are stored. Its row is enabled only while full notifications are
            // off; for example, with full notifications on, the row is disabled but shown checked.
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, Tool.isNotificationEnabled(activity) && (lockSetting().isNotificationMusicOnlyEnabled() || lockSetting().isNotificationEnabled()));
            setDependency(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music, com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, !lockSetting().isNotificationEnabled() && Tool.isNotificationEnabled(activity));
        }
        // lock mode: 0 = none, 1 = passcode, 2 = pattern
        int mode = lockSetting().getLockMode(false);
        // Mode picks which detail group is shown and indexes the lock_type array for the label,
        // and mode 0 hides the avatar row. Example: mode 2 shows the pattern group, hides the
        // passcode group and uses lock_type[2] as the label.
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        view.findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(mode == 0 ? View.GONE : View.VISIBLE);
        tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[mode]);
        // The label is the stored digit count, a space and the localised unit; a count of 4 gives
        // "4 " followed by that string.
        tvPasscodeLength.setText(lockSetting().getRecoveryPasscodeDigit() + " " + getString(R.string.lock_title_digit));
        initUserImage();
        onInit(view);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive after the view is gone. Every branch below touches views, so they are
        // skipped then.
        if (getView() == null) {
            return;
        }

        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // After returning from accessibility settings, the capability is checked again and stored
        // as the lock enable flag.
        if (requestCode == REQUEST_OPEN_ACCESSIBILITY) {
            boolean enabled = PermissionUtils.canDrawLock(activity);
            AppSettings.get().setLockScreenEnable(enabled);
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable, enabled);
            return;
        }

        // The picked image goes to the profile activity with its URI as data. A RESULT_OK from
        // that activity reloads the avatar.
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            Uri sourceUri = data.getData();
            startActivityForResult(new Intent(activity, getProfileClass()).setData(sourceUri), REQUEST_CROP_IMAGE);
            return;
        } else if (requestCode == REQUEST_CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            initUserImage();
            return;
        }

        // The current lock was verified while switching to none, so mode 0 is stored and the
        // passcode, pattern and avatar rows are hidden.
        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {
            lockSetting().setLockMode(0, false);
            getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(View.GONE);
            tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[0]);
            return;
        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {
            if(lockSetting().getRecoveryPasscode().isEmpty()){
                startActivityForResult(PasscodeActivity.getIntent(activity, false), REQUEST_CREATE_PASSCODE);
            }else {
                lockSetting().setLockMode(1, false);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(View.GONE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[1]);
            }
            return;
        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {
            if(lockSetting().getRecoveryPattern().isEmpty()){
                startActivityForResult(PatternActivity.getIntent(activity, false), REQUEST_CREATE_PATTERN);
            }else {
                lockSetting().setLockMode(2, false);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(View.GONE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[2]);

            }
            return;
        }

        // Disable flow: RESULT_OK means the lock was verified, so the box is unchecked and the
        // lock disabled. Any other result keeps it on. Example: the user backs out, resultCode !=
        // RESULT_OK is true, the box stays checked and ENABLE is broadcast again.
        if (REQUEST_VERIFY_LOCK == requestCode) {
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable, resultCode != Activity.RESULT_OK);
            handleLockPostVerify(resultCode != Activity.RESULT_OK);
            return;
        } else if (requestCode == REQUEST_OPEN_NOTIFICATION_SETTINGS) {
            boolean enabled = PermissionUtils.hasNotification(activity);
            lockSetting().setNotificationEnabled(enabled);
            setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification, enabled);
            setDependency(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music, com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, false);
            return;
        }

        // The remaining codes act only on success. A cancelled create or change leaves the mode
        // and rows as they were.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CREATE_PASSCODE:
                    // A "length" extra updates the label and the stored digit count before falling
                    // through to the passcode mode update. Example: length 6 gives the label "6 "
                    // plus the unit, stores 6, then sets mode 1.
                    if (data != null) {
                        if (data.hasExtra("length")) {
                            int digit = data.getIntExtra("length", 4);
                            tvPasscodeLength.setText(digit + " " + getResources().getString(R.string.lock_title_digit));
                            lockSetting().setRecoveryPasscodeDigit(digit);
                        }
                    }
                    // falls through
                case REQUEST_CHANGE_PASSCODE:
                    lockSetting().setLockMode(1, false);
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(View.GONE);
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                    tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[1]);
                    break;
                // Changing or creating a pattern both end with mode 2 and the pattern group
                // visible.
                case REQUEST_CHANGE_PATTERN:
                case REQUEST_CREATE_PATTERN:
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(View.GONE);
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                    getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(View.VISIBLE);
                    lockSetting().setLockMode(2, false);
                    tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[2]);
                    break;
            }
        }
    }

    /**
     * Stores the enable flag and broadcasts ENABLE or DISABLE to the app's own package. It is
     * protected so subclasses can override the step taken after verification.
     */
    protected void handleLockPostVerify(boolean enable) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Context context = activity.getApplicationContext();
        AppSettings.get().setLockScreenEnable(enable);
        context.sendBroadcast(new Intent(enable ? "com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE" : "com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE").setPackage(context.getPackageName()));
    }

    /**
     * Non-cancelable prompt used when notifications are turned on without access. Allow opens the
     * access screen, and its result is handled under REQUEST_OPEN_NOTIFICATION_SETTINGS; an
     * exception while starting it is ignored. Later reads access again at once, stores it, syncs
     * the box and disables the music-only row.
     */
    private void handleNotificationAlert() {
        Activity activity = getActivity();
        if (activity == null) return;
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_notification_enable)
                .setCancelable(false)
                .setMessage(getResources().getString(R.string.dialog_message_notification_enable, getString(R.string.launcher_name)))
                .setPositiveButton(R.string.btn_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = PermissionUtils.getIntentForNotificationAccess(getContext());
                            startActivityForResult(intent, REQUEST_OPEN_NOTIFICATION_SETTINGS);
                        } catch (Exception e) {
                        }
                    }
                }).setNegativeButton(R.string.btn_later, (dialog, which) -> {
                    boolean enabled = PermissionUtils.hasNotification(activity);
                    lockSetting().setNotificationEnabled(enabled);
                    setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification, enabled);
                    setDependency(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music, com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, false);
                }).create()
                .show();
    }

    /**
     * Opens the screen that checks the current lock: passcode for mode 1 and pattern for any other
     * mode. The callers here use it only when the mode is above 0.
     */
    private void openVerify(int request) {
        if (getActivity() == null) {
            return;
        }
        if (lockSetting().getLockMode(false) == 1) {
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), false), request);
        } else {
            startActivityForResult(PatternActivity.getIntent(getActivity(), false), request);
        }
    }

    /**
     * A lock that is on and set must be verified before it can be disabled, and the answer returns
     * as REQUEST_VERIFY_LOCK. With the lock off or mode 0, it is disabled right away.
     */
    protected void requestDisableLock() {
        if (getActivity() == null) {
            return;
        }
        //verify lock first
        if (AppSettings.get().isLockScreenEnable() && lockSetting().getLockMode(false) > 0) {
            openVerify(REQUEST_VERIFY_LOCK);
        } else {
            Context context = getActivity().getApplicationContext();
            AppSettings.get().setLockScreenEnable(false);
            context.sendBroadcast(new Intent("com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE").setPackage(getActivity().getPackageName()));
        }
    }

    /**
     * Enable path. If the capability is missing, the box is unchecked, restartNeeded is cleared
     * and the permission chain starts. If the accessibility process was killed, the box is
     * unchecked and the reset dialog is shown first, then the restart dialog on the next attempt.
     * Otherwise the flag is stored and ENABLE is broadcast.
     */
    protected void requestEnableLock() {
        if (!hasPermissions()) {
            restartNeeded = false;
            cbLockEnable.setChecked(false);
            requestPermission();
            return;
        }

        Activity activity = getActivity();
        if (activity == null) return;
        if (AccessibilityUtils.hasProcessKilled(activity)) {
            cbLockEnable.setChecked(false);
            if (restartNeeded) {
                PermissionUtils.showAccessibilityDialogRestart(activity, false);
            } else {
                PermissionUtils.showAccessibilityDialogReset(activity);
                restartNeeded = true;
            }
        } else {
            Context context = activity.getApplicationContext();
            AppSettings.get().setLockScreenEnable(true);
            context.sendBroadcast(new Intent("com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE").setPackage(context.getPackageName()));
        }
    }

    /**
     * Routes checkbox changes to stored settings. It runs only for boxes that setCheck has given
     * this listener.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_enable) {
            if (isChecked) {
                requestEnableLock();
            } else {
                requestDisableLock();
            }
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_vibration) {
            lockSetting().setVibrationEnabled(false, isChecked);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_passcode_random) {
            lockSetting().setRandomKeyboardEnabled(isChecked, false);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_pattern_hide) {
            lockSetting().setPatternHidden(isChecked, false);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_hide) {
            lockSetting().setNotificationHideEnabled(isChecked);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_amoled) {
            lockSetting().setLockAmoledEnabled(isChecked);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Turning the option off is always stored. Turning it on is stored only with
            // notification access; otherwise the box shows checked but nothing is saved.
            if (!isChecked || PermissionUtils.hasNotification(activity)) {
                lockSetting().setNotificationMusicOnlyEnabled(isChecked);
            }
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification) {
            FragmentActivity activity = getActivity();
            if (activity == null) {
                return;
            }
            // Enabling needs notification access, and without it the alert asks for it. On O and
            // later, turning full notifications on disables the music-only row and checks its box;
            // turning them off leaves the music box checked only if music-only was stored.
            if (!isChecked || PermissionUtils.hasNotification(activity)) {
                lockSetting().setNotificationEnabled(isChecked);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setDependency(com.welrovan.smart.android.beta.widget.R.id.lin_lock_notification_music, com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, !isChecked && PermissionUtils.hasNotification(activity));
                    setCheck(com.welrovan.smart.android.beta.widget.R.id.cb__lock_notification_music, !(Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !PermissionUtils.hasNotification(activity))
                            && (isChecked || lockSetting().isNotificationMusicOnlyEnabled()));
                }
            } else {
                handleNotificationAlert();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A row with exactly two children, the second a CheckBox, just toggles that box, which
        // goes through onCheckedChanged. Other rows fall to the id checks below.
        if (v instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) v;
            if (layout.getChildCount() == 2) {
                View childView = layout.getChildAt(1);
                if (childView instanceof CheckBox) {
                    ((CheckBox) childView).toggle();
                    return;
                }
            }
        }
        int id = v.getId();
        if (id == com.welrovan.smart.android.beta.widget.R.id.lin_lock_enable) {
            cbLockEnable.toggle();
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.lin_lock_security_type) {
            onLockType(v);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.lin_avatar) {
            onProfileClick(v);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode_change) {
            // Change flows pass "verify_n_create" to the passcode or pattern screen, and success
            // returns under the change codes, which set the matching mode.
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), false).putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode_length) {
            onPasswordLength(v);
        } else if (id == com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern_change) {
            startActivityForResult(PatternActivity.getIntent(getActivity(), false).putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);
        }
    }

    /**
     * Changes a box without running the listener by removing it first, then attaches this fragment
     * as the listener. A missing view returns early. This is also how the boxes get their listener
     * in onViewCreated.
     */
    public void setCheck(int id, boolean check) {
        if (getView() == null) {
            return;
        }
        CheckBox cb = getView().findViewById(id);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(check);
        cb.setOnCheckedChangeListener(this);
    }

    /**
     * Enables or disables a row and its checkbox together.
     */
    public void setDependency(int lin, int cbId, boolean enable) {
        if (getView() == null) {
            return;
        }
        getView().findViewById(lin).setEnabled(enable);
        getView().findViewById(cbId).setEnabled(enable);
    }

    /**
     * Digit choices 4 to 6 map to indices 0 to 2: the index is the digit count minus 4, and a
     * choice maps back as which plus 4, so which 1 means 5 digits. If no passcode of that length
     * is stored, creation starts with a "length" extra that the REQUEST_CREATE_PASSCODE result
     * reads back; otherwise the length applies at once.
     */
    private void onPasswordLength(View view) {
        int index = lockSetting().getRecoveryPasscodeDigit() - 4;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lock_title_passcode_digit);
        // The positive button closes the dialog without changing anything.
        builder.setPositiveButton(R.string.btn_cancel, null);
        String digit = getResources().getString(R.string.lock_title_digit);
        builder.setSingleChoiceItems(new String[]{"4 " + digit, "5 " + digit, "6 " + digit}, index, (dialog, which) -> {
            final int length = which + 4;
            if (lockSetting().getRecoveryPasscode(length).isEmpty()) {
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), false).putExtra("length", length), REQUEST_CREATE_PASSCODE);
            } else {
                lockSetting().setRecoveryPasscodeDigit(length);
                tvPasscodeLength.setText(length + " " + digit);
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * When a lock is set, picking another mode requires verifying the current lock, and
     * onActivityResult applies the change; picking the same mode only closes the dialog. With no
     * lock set, choosing passcode or pattern without a stored secret starts creation first;
     * otherwise the mode applies at once.
     */
    private void onLockType(View view) {
        int mode = lockSetting().getLockMode(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.lock_title_select_style);
        builder.setPositiveButton(R.string.btn_cancel, null);
        builder.setSingleChoiceItems(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type), mode, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The mode is read again on click instead of reusing the value read when the
                // dialog opened.
                int mode = lockSetting().getLockMode(false);
                if (mode > 0) {
                    dialog.dismiss();
                    if (mode == which) {
                        return;
                    } else {
                        // The request code is REQUEST_VERIFY_NONE plus the target mode, so 16, 17
                        // or 18.
                        openVerify(REQUEST_VERIFY_NONE + which);
                        return;
                    }
                }
                if (which == 1) {
                    if (lockSetting().getRecoveryPasscode().isEmpty()) {
                        startActivityForResult(PasscodeActivity.getIntent(getActivity(), false), REQUEST_CREATE_PASSCODE);
                        dialog.dismiss();
                        return;
                    }
                } else if (which == 2) {
                    if (lockSetting().getRecoveryPattern().isEmpty()) {
                        startActivityForResult(PatternActivity.getIntent(getActivity(), false), REQUEST_CREATE_PATTERN);
                        dialog.dismiss();
                        return;
                    }
                }
                lockSetting().setLockMode(which, false);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_passcode).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_lock_pattern).setVisibility(which == 2 ? View.VISIBLE : View.GONE);
                getView().findViewById(com.welrovan.smart.android.beta.widget.R.id.lin_set_avatar).setVisibility(which == 0 ? View.GONE : View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.lock_type)[which]);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Walks the setup steps in order off the main thread and prompts only for the first one
     * missing. When that step returns, onActivityResultHandle or onRequestPermissionsResultHandle
     * continues the chain.
     */
    public void requestPermission() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            if (!PermissionUtils.hasLockerPermission(activity)) {
                PermissionUtils.showAlertForLockScreen(activity);
            } else if (!PermissionUtils.canDraw(activity)) {
                PermissionUtils.showAlertForLockScreenOverlay(activity);
            } else if (!PermissionUtils.canWrite(activity)) {
                PermissionUtils.showAlertForLockScreenWrite(activity);
            } else if (!PermissionUtils.hasAccessibility(activity)) {
                PermissionUtils.showAccessibilityDialog(activity, null);
            } else if (AccessibilityUtils.hasProcessKilled(activity)) {
                PermissionUtils.showAccessibilityDialogReset(activity);
            }
        });
    }

    /**
     * The single check that decides whether the lock may be enabled.
     */
    public boolean hasPermissions() {
        return PermissionUtils.canDrawLock(getActivity());
    }

    /**
     * After the locker permission result, the chain continues from the overlay step. If every
     * check passes, the enable box is ticked on the main thread. It always returns false.
     */
    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS_LOCK) {
            final Activity activity = getActivity();
            if(activity == null){
                return false;
            }
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                if (PermissionUtils.hasLockerPermission(activity)) {
                    if (!PermissionUtils.canDraw(activity)) {
                        PermissionUtils.showAlertForLockScreenOverlay(activity);
                    } else if (!PermissionUtils.canWrite(activity)) {
                        PermissionUtils.showAlertForLockScreenWrite(activity);
                    } else if (!PermissionUtils.hasAccessibility(activity)) {
                        PermissionUtils.showAccessibilityDialog(activity, null);
                    } else if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP_MR1 && !Tool.isNotificationEnabled(activity)) {
                        PermissionUtils.showNotificationDialog(activity);
                    } else if (!hasPermissions()) {
                        PermissionUtils.showAlertForLockScreenOther(activity);
                    } else {
                        AppExecutors.INSTANCE.executeOnMainThread(this::enableLock);
                    }
                }
            });
        }
        return false;
    }

    /**
     * Ticks the enable box through its listener so requestEnableLock does the enabling. Any
     * exception is ignored.
     */
    private void enableLock(){
        try {
            cbLockEnable.setChecked(true);
        } catch (Exception ignore){
        }
    }

    /**
     * Handles returns from the settings screens that the permission chain opens, and continues the
     * chain. Each later step also compares requestCode with that step's own code, so a step is
     * prompted again only when the returning code is not past it in numeric order. Returns true
     * when the code is one of these, false otherwise.
     */
    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {
        if (getActivity() == null) {
            return false;
        }
        if (requestCode == REQUEST_CODE_PERMISSIONS_OVERLAY || requestCode == REQUEST_CODE_PERMISSIONS_WRITE || requestCode == REQUEST_CODE_PERMISSIONS_APPSETTING || requestCode == REQUEST_CODE_PERMISSIONS_NOTIFICATION || requestCode == REQUEST_CODE_PERMISSIONS_ACCESSIBILITY) {
            AppExecutors.INSTANCE.executeOnIoThread(() -> {
                if (PermissionUtils.hasLockerPermission(getActivity())) {
                    if (!PermissionUtils.canDraw(getActivity())) {
                        PermissionUtils.showAlertForLockScreenOverlay(getActivity());
                    } else if (!PermissionUtils.canWrite(getActivity()) && requestCode <= REQUEST_CODE_PERMISSIONS_WRITE) {
                        PermissionUtils.showAlertForLockScreenWrite(getActivity());
                    } else if (!PermissionUtils.hasAccessibility(getActivity()) && requestCode <= REQUEST_CODE_PERMISSIONS_ACCESSIBILITY) {
                        PermissionUtils.showAccessibilityDialog(getActivity(), null);
                    } else if (!PermissionUtils.hasNotification(getActivity()) && requestCode < REQUEST_CODE_PERMISSIONS_NOTIFICATION) {
                        PermissionUtils.showNotificationDialog(getActivity());
                    } else if (!hasPermissions() && requestCode < REQUEST_CODE_PERMISSIONS_APPSETTING) {
                        PermissionUtils.showAlertForLockScreenOther(getActivity());
                    } else if (hasPermissions()) {
                        AppExecutors.INSTANCE.executeOnMainThread(this::enableLock);
                    }
                }
            });
            return true;
        }
        return false;
    }

}
