/*
 * Builds the app-lock settings screen. It reads the stored lock state from LockSetting and
 * AppSettings into checkboxes and labels, and writes the user's changes back. Row taps go through
 * onClick, which either toggles the row's checkbox or opens a dialog or a passcode or pattern
 * activity; checkbox changes land in onCheckedChanged. Results from creating, changing or
 * verifying a secret come back through onActivityResult, which calls setLockMode with a callback
 * into handleLockPostVerify to refresh the views. Mode 0 is treated as no lock type chosen, 1 as
 * passcode and 2 as pattern, and a secure-settings observer keeps the notification checkbox in
 * step with the system's notification listener list.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.screenlock.NLService;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.utils.SettingsObserver;

/**
 * The fragment is its own click, checked-change and permission callback, so every row and checkbox
 * on the screen reports back to this one instance.
 */
public class AppLockSettingFragment extends BaseSettingFragment implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PermissionUtils.IOnPermissionActivity {

    /**
     * Verify codes are built as REQUEST_VERIFY_NONE plus the target mode, so 16 + 1 = 17 means a
     * switch to passcode and 16 + 2 = 18 a switch to pattern; these three values must stay
     * consecutive.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;

    /**
     * Codes for changing an existing secret; the activities are started with the verify_n_create
     * extra set.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CHANGE_PATTERN = 4;

    /**
     * REQUEST_CREATE_PASSCODE is also reused by the length picker, and the result branch tells the
     * two cases apart by a length extra in the returned data.
     */
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CREATE_PATTERN = 5;
    /**
     * The result for this code re-reads notification access whatever the result code is.
     */
    private static final int REQUEST_VERIFY_NOTIFICATION = 6553;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_applock, container, false);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // getActivity() is null while the fragment is detached, so the title is only set when it
        // is attached.
        super.setUserVisibleHint(isVisibleToUser);
        if(getActivity() != null)
            getActivity().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_applock);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_applock;
    }

    /**
     * View references are cached in onViewCreated and updated later by dialogs and callbacks, so
     * they are only meaningful while this fragment's view exists.
     */
    private TextView tvAppLockSummary, tvAppLockFpSummary, tvSecureType, tvPasscodeLength, tvNotificationLockSummary,tvAppLockNote;
    private CheckBox cbLockEnable;
    private View applockCard;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tvAppLockSummary = view.findViewById(R.id.tv_applock_enable_summery);
        tvAppLockNote= view.findViewById(R.id.tv_applock_note);
        tvAppLockFpSummary = view.findViewById(R.id.tv_applock_fp_summery);
        tvSecureType = view.findViewById(R.id.tvsub_applock_security_type);
        tvPasscodeLength = view.findViewById(R.id.tvsub_applock_passcode_length);
        // Shows the stored recovery passcode length; for example, a stored 6 is shown as "6 "
        // followed by the localized digit label.
        tvPasscodeLength.setText(AppSettings.get().getRecoveryPasscodeDigit() + " "
                + getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit));
        tvNotificationLockSummary = view.findViewById(R.id.tv_applock_notification_summary);
        applockCard=view.findViewById(R.id.lin_applock_card);
        cbLockEnable = view.findViewById(R.id.cb__applock_enable);

        view.findViewById(R.id.lin_applock_enable).setOnClickListener(this);
        view.findViewById(R.id.lin_applist).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_vibration).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_security_type).setOnClickListener(this);

        // The fingerprint row and its divider are hidden when PasscodeActivity reports no finger
        // mode, but the fingerprint checkbox state is still loaded below.
        View fpLayout = view.findViewById(R.id.lin_applock_fp);
        fpLayout.setVisibility(PasscodeActivity.hasFingerMode(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.div_applock_fp).setVisibility(PasscodeActivity.hasFingerMode(getActivity()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_applock_fp).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_passcode_random).setOnClickListener(this);

        view.findViewById(R.id.lin_applock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_notification).setOnClickListener(this);

        view.findViewById(R.id.lin_applock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_applock_pattern_hide).setOnClickListener(this);
        // The lock state is read again on each tap. With no active lock the tap expands or
        // collapses the setup card; otherwise it shows or hides the note text instead.
        view.findViewById(R.id.tv_applock_header).setOnClickListener(v -> {
            int mode=LockSetting.get().getLockMode(true);
            if(!(LockSetting.get().isAppLockEnabled()&&mode>0)) {
                if(applockCard.getVisibility()==View.VISIBLE )
                    applockCard.setVisibility(View.GONE);
                else
                    applockCard.setVisibility(View.VISIBLE);
            }else {
                if(tvAppLockNote.getVisibility()==View.VISIBLE )
                    tvAppLockNote.setVisibility(View.GONE);
                else
                    tvAppLockNote.setVisibility(View.VISIBLE);
            }
        });
        // The info header only collapses the card and never reopens it.
        view.findViewById(R.id.tv_applock_info_header).setOnClickListener(v -> {
            if(applockCard.getVisibility()==View.VISIBLE )
                applockCard.setVisibility(View.GONE);
        });

        boolean enable;
        // The lock counts as on only when it is enabled and a mode above 0 is stored, so enabled
        // with mode 0 is shown as off.
        int mode = LockSetting.get().getLockMode(true);
        if (LockSetting.get().isAppLockEnabled() && mode > 0) {
            enable=true;
        } else {
            enable=false;
        }
        // The setup card depends only on the mode: it is shown while no lock type is chosen,
        // whatever the enabled flag says.
        applockCard.setVisibility(mode > 0 ? View.GONE : View.VISIBLE);
        tvAppLockSummary.setText(enable ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
        // setCheck is used while loading saved state, so onCheckedChanged does not run, write the
        // values back or open dialogs.
        setCheck(R.id.cb__applock_enable, enable);
        tvAppLockNote.setVisibility(enable?View.VISIBLE:View.GONE);
        // The note wording depends on whether HomeUtils reports the app as the default; its
        // visibility was set just above.
        tvAppLockNote.setText(HomeUtils.isDefaultSet(getActivity())
                ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_note
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_note_default);


        setCheck(R.id.cb__applock_vibration, LockSetting.get().isVibrationEnabled(true));
        setCheck(R.id.cb__applock_passcode_random, LockSetting.get().isRandomKeyboardEnabled(true));
        setCheck(R.id.cb__applock_pattern_hide, LockSetting.get().isPatternHidden(true));

        setCheck(R.id.cb__applock_fp, LockSetting.get().isFingerprintEnabled());
        setCheck(R.id.cb__applock_notification, LockSetting.get().isBlockedNotification());
        tvNotificationLockSummary.setText(LockSetting.get().isBlockedNotification()
                ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_on
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_off);

        tvAppLockFpSummary.setText(LockSetting.get().isFingerprintEnabled()
                ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);

        // Only the option block for the active mode is visible, and with mode 0 both blocks are
        // hidden.
        view.findViewById(R.id.lin_applock_passcode).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_applock_pattern).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

        // lock_type is indexed directly by mode, so it needs an entry at every mode value,
        // including 0.
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[mode]);

        // Registers the settings observer last, after every view it may update has been found.
        onInit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_VERIFY_NOTIFICATION == requestCode) {

            // setCheck keeps this refresh from running the listener, which would otherwise show
            // the access alert again.
            setCheck(R.id.cb__applock_notification, Tool.isNotificationEnabled(getActivity()));
        }

        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {
        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {
            // The old secret was verified and the user chose passcode. With no stored passcode one
            // is created first and its create result sets mode 1; otherwise the mode switches at
            // once.
            if (AppSettings.get().getRecoveryPasscode().isEmpty())
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
            else
                LockSetting.get().setLockMode(1, true, new Runnable() {
                    @Override
                    public void run() {
                        handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 1);
                    }
                });
        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {
            // Pattern counterpart of the branch above: a missing pattern is created first and
            // REQUEST_CREATE_PATTERN then stores mode 2.
            if (AppSettings.get().getRecoveryPattern().isEmpty()) {
                startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
            } else
                LockSetting.get().setLockMode(2, true, new Runnable() {
                    @Override
                    public void run() {
                        handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 2);
                    }
                });
        } else if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // After a passcode change, mode 1 is stored again and the views are refreshed once
                // setLockMode calls back.
                case REQUEST_CHANGE_PASSCODE:
                    LockSetting.get().setLockMode(1, true, new Runnable() {
                        @Override
                        public void run() {
                            handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 1);
                        }
                    });
                    break;

                // A pattern change keeps mode 2, so the views are refreshed directly without
                // calling setLockMode.
                case REQUEST_CHANGE_PATTERN:
                    handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 2);
                    break;

                case REQUEST_CREATE_PASSCODE:
                    // A length extra marks a result from the length picker. The new digit count is
                    // stored and shown, and mode 1 is then set by the call after this block.
                    if (data != null && data.hasExtra("length")) {
                        int size = data.getIntExtra("length", 4);
                        tvPasscodeLength.setText(size + " " + getResources()
                                .getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit));
                        AppSettings.get().setRecoveryPasscodeDigit(size);
                    } else {
                        // A first passcode from the type dialog: the lock is switched on, and if
                        // no mode existed yet it becomes 1 with the summary forced on. The return
                        // skips the second setLockMode below.
                        LockSetting.get().setAppLockEnabled(true);
                        if (LockSetting.get().getLockMode(true) == 0) {
                            LockSetting.get().setLockMode(1, true, new Runnable() {
                                @Override
                                public void run() {
                                    handleLockPostVerify(true, 1);
                                }
                            });
                            return;
                        }
                    }
                    // Reached after a length change, or after creation when a mode already
                    // existed, for example switching from pattern to a newly created passcode.
                    LockSetting.get().setLockMode(1, true, new Runnable() {
                        @Override
                        public void run() {
                            handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 1);
                        }
                    });
                    break;

                case REQUEST_CREATE_PATTERN:
                    // A first pattern switches the lock on. With no earlier mode it becomes mode 2
                    // and the views are shown as enabled, and the return skips the call after the
                    // else.
                    LockSetting.get().setAppLockEnabled(true);
                    if (LockSetting.get().getLockMode(true) == 0) {
                        LockSetting.get().setLockMode(2, true, new Runnable() {
                            @Override
                            public void run() {
                                handleLockPostVerify(true, 2);
                            }
                        });
                        return;
                    } else
                        LockSetting.get().setAppLockEnabled(true);
                    // A switch from the passcode: the new pattern becomes the app-lock mode.
                    LockSetting.get().setLockMode(2, true, () -> handleLockPostVerify(LockSetting.get().isAppLockEnabled(), 2));

                    break;
            }
        }
    }

    /**
     * Refreshes the lock views after a mode change. It runs from setLockMode callbacks that may
     * fire late, so it first checks that the fragment is attached and still has a view.
     */
    protected void handleLockPostVerify(boolean enable, int mode) {
        if (getActivity() == null || getView() == null) return;
        // The shown state is enable and mode above 0; for example, enable true with mode 0 is
        // shown as off.
        enable = enable && mode > 0;
        tvAppLockSummary.setText(enable ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on
                : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);

        getView().findViewById(R.id.lin_applock_passcode).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        getView().findViewById(R.id.lin_applock_pattern).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[mode]);
        // Unlike setCheck, this keeps the listener attached, so a changed state also goes through
        // onCheckedChanged and stores the enabled flag again.
        cbLockEnable.setChecked(enable);
       tvAppLockNote.setVisibility(enable?View.VISIBLE:View.GONE);
    }

    /**
     * Opens the screen for the current secret type so the old secret is proven before a switch.
     * Any mode other than 1 opens the pattern screen, but onLockType only calls this when a mode
     * is set.
     */
    private void openVerify(int requestCode) {
        int mode = LockSetting.get().getLockMode(true);
        if (mode == 1)
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), requestCode);
        else startActivityForResult(PatternActivity.getIntent(getActivity(), true), requestCode);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();

        // Turning the lock on with no type set undoes the tick and asks for a type. The passcode
        // and pattern buttons lead to setAsPassword and setAsPattern, while Later leaves the lock
        // off.
        if (id == R.id.cb__applock_enable) {
            if (!isChecked) {
                tvAppLockNote.setVisibility(View.GONE);
                LockSetting.get().setAppLockEnabled(false);
            }else if (LockSetting.get().getLockMode(true) == 0) {
                // This setChecked(false) re-enters this method with isChecked false, which also
                // stores the lock as disabled.
                buttonView.setChecked(false);
                new AlertDialog.Builder(getActivity())
                        .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.alert_title_applock_type)
                        .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.alert_msg_applock_type)
                        .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode, (dialog, which) -> setAsPassword())
                        .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_pattern, (dialog, which) -> setAsPattern())
                        .setNeutralButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later, null)
                        .create().show();
            } else {
                tvAppLockNote.setVisibility(View.VISIBLE);
                LockSetting.get().setAppLockEnabled(true);

            }
        } else if (id == R.id.cb__applock_vibration) {
            // The argument order differs between these setters: vibration takes the checked flag
            // second, while the next two take it first.
            LockSetting.get().setVibrationEnabled(true, isChecked);
        } else if (id == R.id.cb__applock_passcode_random) {
            LockSetting.get().setRandomKeyboardEnabled(isChecked, true);
        } else if (id == R.id.cb__applock_pattern_hide) {
            LockSetting.get().setPatternHidden(isChecked, true);
        } else if (id == R.id.cb__applock_notification) {
            // Blocking notifications needs notification access. Without access only the alert is
            // shown and nothing is stored yet, so the box stays ticked until the user answers the
            // alert.
            if (!PermissionUtils.hasNotification(getActivity()) && isChecked) {
                handleNotificationAlert();
            } else {
                tvNotificationLockSummary.setText(isChecked
                        ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_on
                        : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_noty_off);
                // With access present, or when unticking, the summary and the stored flag are
                // updated together.
                LockSetting.get().setBlockNotification(isChecked);
            }
        } else if (id == R.id.cb__applock_fp) {
            // Fingerprint changes are stored straight away, with no check of the device; the row
            // is only reachable when finger mode is available.
            tvAppLockFpSummary.setText(isChecked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on
                    : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
            LockSetting.get().setFingerprintEnabled(isChecked);
        } else if (id == R.id.cb__applock_access) {
        }

    }

    /**
     * Access is checked again before the alert. The dialog cannot be cancelled, so the user must
     * choose: Allow opens the system access screen for REQUEST_VERIFY_NOTIFICATION, and Later
     * unticks the box without running the listener.
     */
    private void handleNotificationAlert() {

        if (!PermissionUtils.hasNotification(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.alert_title_applock_notification).setCancelable(false)
                    .setMessage(getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.alert_msg_applock_notification))
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_allow, (dialog, which) ->
                    {
                        try {
                            startActivityForResult(PermissionUtils.getIntentForNotificationAccess(getContext()), REQUEST_VERIFY_NOTIFICATION);
                        } catch (Exception e) {

                        }
                    })
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_later, (dialog, which) -> setCheck(R.id.cb__applock_notification, false))
                    .create().show();
        }
    }

    @Override
    public void onClick(View view) {
        // Generic row handling: a LinearLayout with exactly two children whose second child is a
        // CheckBox toggles that box, which then reports through onCheckedChanged. Such rows return
        // here and never reach the id checks below.
        if (view instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout) view;

            if (layout.getChildCount() == 2) {
                View childView = layout.getChildAt(1);
                if (childView instanceof CheckBox) {
                    ((CheckBox) childView).toggle();
                    return;
                }
            }
        }

        int id = view.getId();
        if (id == R.id.lin_applock_enable) {
            // Rows of any other shape fall through to the id checks; the enable row toggles
            // cbLockEnable, which leads to the same listener path.
            cbLockEnable.toggle();
        } else if (id == R.id.lin_applist) {
            // The locked-apps list is added over this fragment and put on the back stack, so going
            // back returns here.
            requireActivity().getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_settings, LockedAppsFragment.getInstance(), SettingsFragment.TAG_LOCKED_APPS)
                    .addToBackStack(SettingsFragment.TAG_APPLOCK).commit();
        } else if (id == R.id.lin_applock_security_type) {
            onLockType(view);
        } else if (id == R.id.lin_applock_passcode_change) {
            // Opens the passcode screen with the verify_n_create extra; an OK result comes back as
            // REQUEST_CHANGE_PASSCODE and stores mode 1 again.
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true)
                    .putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);

        } else if (id == R.id.lin_applock_passcode_length) {
            onPasswordLength(view);
        } else if (id == R.id.lin_applock_pattern_change) {
            startActivityForResult(PatternActivity.getIntent(getActivity(), true)
                    .putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);

        }
    }

    /**
     * Sets a checkbox without running onCheckedChanged by detaching the listener around
     * setChecked. This fragment is then attached as the listener, so each box passed here reports
     * to it from then on. The method does nothing once the view is gone.
     */
    public void setCheck(int id, boolean check) {
        if (getView() == null) return;
        CheckBox cb = getView().findViewById(id);
        cb.setOnCheckedChangeListener(null);
        cb.setChecked(check);
        cb.setOnCheckedChangeListener(this);
    }

    private void onPasswordLength(View view) {
        // The digit counts 4, 5 and 6 map to items 0, 1 and 2. For example, a stored 6 preselects
        // item 2, and picking item 1 gives length 5.
        int index = AppSettings.get().getRecoveryPasscodeDigit() - 4;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode_digit);
        // Cancel sits on the positive button; picking an item acts at once and closes the dialog.
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        String digitText = getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit);
        builder.setSingleChoiceItems(new String[]{"4 " + digitText, "5 " + digitText, "6 " + digitText}, index, (dialog, which) -> {
            int length = which + 4;
            // With no passcode stored for the chosen length, one is created, and the length branch
            // of REQUEST_CREATE_PASSCODE stores the count. Otherwise the count switches at once;
            // for example, picking item 2 with a 6-digit passcode stored just sets length 6.
            String recovery = AppSettings.get().getRecoveryPasscode(length);
            if (recovery.isEmpty()) startActivityForResult(PasscodeActivity.getIntent(getActivity(), true)
                    .putExtra("length", length), REQUEST_CREATE_PASSCODE);
            else {
                AppSettings.get().setRecoveryPasscodeDigit(length);
                tvPasscodeLength.setText(length + " " + digitText);
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    /**
     * Runs from the choose-type dialog. A stored passcode is reused by setting mode 1 and ticking
     * the box again in the callback, which then passes through onCheckedChanged; with no stored
     * passcode, creation starts instead.
     */
    private void setAsPassword() {
        if (getActivity() == null) return;
        String recovered = AppSettings.get().getRecoveryPasscode();
        if (recovered.isEmpty())
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
        else LockSetting.get().setLockMode(1, true, () -> cbLockEnable.setChecked(true));

    }

    /**
     * Pattern counterpart of setAsPassword, using mode 2 and REQUEST_CREATE_PATTERN.
     */
    private void setAsPattern() {
        if (getActivity() == null) return;
        String pattern = AppSettings.get().getRecoveryPattern();
        if (pattern.isEmpty())
            startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
        else
            LockSetting.get().setLockMode(2, true, new Runnable() {
                @Override
                public void run() {
                    cbLockEnable.setChecked(true);
                }
            });
    }

    private void onLockType(View view) {
        // The current mode minus one gives the preselected item, so mode 0 gives -1 and no item is
        // checked.
        int index = LockSetting.get().getLockMode(true) - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_select_style);
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.applock_type), index, (dialog, which) -> {
            // Item 0 becomes mode 1, the passcode, and item 1 becomes mode 2, the pattern.
            int mode = which + 1;
            // Another type while a lock is set: the current secret is verified first, and the
            // REQUEST_VERIFY_PASS / REQUEST_VERIFY_PATT results apply the new type.
            int current = LockSetting.get().getLockMode(true);
            if (current > 0 && current != mode) {
                dialog.dismiss();
                // For example, switching from pattern to passcode gives 16 + 1 = 17,
                // REQUEST_VERIFY_PASS, and openVerify shows the pattern screen to check the old
                // secret.
                openVerify(REQUEST_VERIFY_NONE + mode);
                return;
            }
            // From here on, either the chosen type equals the current one or no lock is set. A
            // missing secret for the chosen type is created first, and its create result stores
            // the mode.
            if (mode == 1) {
                String recovered = AppSettings.get().getRecoveryPasscode();
                if (recovered.isEmpty()) {
                    startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
                    dialog.dismiss();
                    return;
                }
            } else if (mode == 2) {
                String recovery = AppSettings.get().getRecoveryPattern();
                if (recovery.isEmpty()) {
                    startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
                    dialog.dismiss();
                    return;
                }
            }
            // The secret for the chosen type exists, so the mode is stored directly and the views
            // are updated right here rather than from the setLockMode callback.
            if (getView() == null) return;
            dialog.dismiss();
            LockSetting.get().setLockMode(mode, true, new Runnable() {
                @Override
                public void run() {

                }
            });
            getView().findViewById(R.id.lin_applock_passcode).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lin_applock_pattern).setVisibility(mode == 2 ? View.VISIBLE : View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[mode]);
        });
        builder.create().show();
    }

    @Override
    public boolean onActivityResultHandle(int requestCode, int resultCode, Intent data) {

        if (getActivity() == null) return false;

        return false;
    }

    @Override
    public boolean onRequestPermissionsResultHandle(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }

    /**
     * Notification
     */
    private IconBadgingObserver mIconBadgingObserver;
    /**
     * These secure setting keys are watched by the observer registered in onInit.
     */
    public static final String NOTIFICATION_BADGING = "notification_badging";
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";

    /**
     * Runs at the end of each onViewCreated. The new observer watches both keys and reports to
     * this fragment.
     */
    protected void onInit() {


        //Register observer; the one of a previous view is released first
        if (mIconBadgingObserver != null) mIconBadgingObserver.unregister();
        mIconBadgingObserver = new IconBadgingObserver(requireActivity().getContentResolver(), AppLockSettingFragment.this);
        mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);

    }

    /**
     * The observer is released in onDestroy rather than when the view goes, so it may fire while
     * there is no view; onNotificationSettingChanged guards against that case.
     */
    @Override
    public void onDestroy() {
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the observer. Unlike setCheck, this goes through the listener, so a changed state
     * runs onCheckedChanged; for example, when access is turned off the box unticks and blocking
     * is stored as off.
     */
    void onNotificationSettingChanged(boolean isNotificationEnabled) {

        if (getView() == null) return;
        ((CheckBox) getView().findViewById(R.id.cb__applock_notification)).setChecked(isNotificationEnabled);
    }

    /**
     * Holds the fragment and its resolver, and the fragment unregisters it in onDestroy.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {

        private final ContentResolver mResolver;
        private boolean serviceEnabled;
        final AppLockSettingFragment fragment;

        public IconBadgingObserver(ContentResolver resolver, AppLockSettingFragment fragment) {
            super(resolver);
            this.mResolver = resolver;
            this.fragment = fragment;
            serviceEnabled = Tool.isNotificationEnabled(fragment.getActivity());
        }

        /**
         * When enabled is true, the enabled_notification_listeners string is read and searched for
         * this app's NLService component. A missing string counts as not enabled.
         */
        @Override
        public void onSettingChanged(boolean enabled) {

            if (enabled) {
                String enabledListeners = Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS);

                final ComponentName cn = new ComponentName(fragment.getActivity(), NLService.class);

                // A match on either the full or the short flattened component name counts as
                // enabled.
                serviceEnabled = (enabledListeners != null) && (enabledListeners.contains(cn.flattenToString())
                        || enabledListeners.contains(cn.flattenToShortString()));
                fragment.onNotificationSettingChanged(serviceEnabled);
            } else {
                // Any other report clears the state and unticks the box through the fragment.
                serviceEnabled = false;
                fragment.onNotificationSettingChanged(false);
            }
        }
    }

}
