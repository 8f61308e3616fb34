/*
 * Settings screen for a hidden lock: a checkbox turns it on or off, a picker chooses between no
 * lock (mode 0), passcode (mode 1) and pattern (mode 2), and further rows hold options such as
 * passcode length, random keyboard, hidden pattern and fingerprint. State lives in the LockSetting
 * and AppSettings singletons. onViewCreated reads that state into the views, and user actions
 * write it back. Leaving an active mode or disabling the lock first launches the passcode or
 * pattern screen for verification, and a missing recovery credential is created first; both return
 * through onActivityResult, keyed by the request codes. Checkbox updates made by code go through
 * setCheck so they don't fire onCheckedChanged.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.widget.R;

public class LockHiddenFragment extends BaseSettingFragment implements View.OnClickListener, CheckBox.OnCheckedChangeListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hiddenlock, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenlock;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Resets the activity title whenever the visibility hint is set, visible or not, as long
        // as the fragment is attached; it uses the same resource as getTitleRes.
        super.setUserVisibleHint(isVisibleToUser);
        if (getActivity() != null) {
            getActivity().setTitle(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenlock);
        }
    }

    /**
     * Request codes for the passcode and pattern screens. onActivityResult's switch tells create
     * from change by these codes, and each create case falls through into the matching change
     * case.
     */
    private static final int REQUEST_CHANGE_PASSCODE = 2;
    private static final int REQUEST_CREATE_PASSCODE = 3;
    private static final int REQUEST_CHANGE_PATTERN = 4;
    private static final int REQUEST_CREATE_PATTERN = 5;

    /**
     * Verification codes are 16 plus a lock-type index, so onLockType can pass REQUEST_VERIFY_NONE
     * + which. For example, picking index 2 gives 18, REQUEST_VERIFY_PATT, and index 0 gives 16,
     * which disables the lock.
     */
    private static final int REQUEST_VERIFY_NONE = 16;
    private static final int REQUEST_VERIFY_PASS = 17;
    private static final int REQUEST_VERIFY_PATT = 18;


    /**
     * Summary labels that onActivityResult, onCheckedChanged and the dialogs refresh later, so
     * they are kept as fields.
     */
    private TextView tvSecureType;
    private TextView tvPasscodeLength;
    private TextView tvAppLockFpSummary;
    private TextView tvHiddenLockSummary;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvSecureType = view.findViewById(R.id.tvsub_lock_security_type);
        tvPasscodeLength = view.findViewById(R.id.tvsub_lock_passcode_length);
        // Shows the stored digit count; for example, 6 becomes "6 " followed by the localized
        // digit label.
        tvPasscodeLength.setText(AppSettings.get().getRecoveryPasscodeDigit() + " "
                + getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit));
        tvAppLockFpSummary = view.findViewById(R.id.tv_applock_fp_summery);
        tvHiddenLockSummary = view.findViewById(R.id.tv_hiddenlock_enable_summery);
        view.findViewById(R.id.lin_hiddenlock_enable).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_security_type).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_random).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_length).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_passcode_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_change).setOnClickListener(this);
        view.findViewById(R.id.lin_lock_pattern_hide).setOnClickListener(this);
        // setCheck also attaches this fragment as each box's listener, so only boxes passed
        // through it react to taps.
        setCheck(R.id.cb__lock_passcode_random, LockSetting.get().isRandomKeyboardEnabled(true));
        setCheck(R.id.cb__lock_pattern_hide, LockSetting.get().isPatternHidden(true));
        boolean isHiddenLocked = LockSetting.get().isLockHiddenEnabled();
        // A disabled lock is shown as mode 0 even if a mode is stored. Neither the passcode rows
        // nor the pattern rows appear, and the type label uses index 0 of lock_type.
        int lockMode = (isHiddenLocked ? LockSetting.get().getLockMode(true) : 0);
        setCheck(R.id.cb__hiddenlock_enable, isHiddenLocked);
        view.findViewById(R.id.lin_lock_passcode).setVisibility(lockMode == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_lock_pattern).setVisibility(lockMode == 2 ? View.VISIBLE : View.GONE);

        // The fingerprint row and its divider appear only when PasscodeActivity reports finger
        // support for this activity.
        boolean fpEnabled = PasscodeActivity.hasFingerMode(getActivity());
        view.findViewById(R.id.lin_applock_fp).setVisibility(fpEnabled ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.div_applock_fp).setVisibility(fpEnabled ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lin_applock_fp).setOnClickListener(this);
        setCheck(R.id.cb__applock_fp, LockSetting.get().isFingerprintEnabled());

        tvHiddenLockSummary.setText(isHiddenLocked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
        tvAppLockFpSummary.setText(LockSetting.get().isFingerprintEnabled() ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
        tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[lockMode]);
        // When no mode is stored at all, the type picker opens at once. This happens only on first
        // creation, not when the view is restored from saved state.
        if (LockSetting.get().getLockMode(true) == 0 && savedInstanceState == null) {
            view.findViewById(R.id.lin_lock_security_type).performClick();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results can arrive after the fragment is detached, and nothing is touched then.
        if (getActivity() == null) {
            return;
        }

        // Verification for index 0 succeeded: the lock is turned off, the rows are hidden and the
        // label is reset. The stored mode itself is left unchanged.
        if (REQUEST_VERIFY_NONE == requestCode && resultCode == Activity.RESULT_OK) {
            LockSetting.get().setLockHiddenEnable(false);
            if (getView() == null) {
                return;
            }
            // setCheck, as the flag written above may not read back yet and the listener would
            // ask for verification again.
            setCheck(R.id.cb__hiddenlock_enable, false);
            tvHiddenLockSummary.setText(com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);
            return;
        } else if (REQUEST_VERIFY_PASS == requestCode && resultCode == Activity.RESULT_OK) {
            // Verification passed for a switch to passcode. If no recovery passcode exists yet,
            // creation starts and this method runs again with REQUEST_CREATE_PASSCODE; otherwise
            // mode 1 is stored at once.
            if (AppSettings.get().getRecoveryPasscode().isEmpty()) {
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
            } else {
                LockSetting.get().setLockMode(1, true);
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
            }
            return;
        } else if (REQUEST_VERIFY_PATT == requestCode && resultCode == Activity.RESULT_OK) {
            // Same flow for a switch to pattern: a missing recovery pattern is created first, and
            // the result comes back as REQUEST_CREATE_PATTERN.
            if (AppSettings.get().getRecoveryPattern().isEmpty()) {
                startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
            } else {
                LockSetting.get().setLockMode(2, true);
                if (getView() == null) {
                    return;
                }
                getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
            }
            return;
        } else if (resultCode != Activity.RESULT_OK) {
            // A cancelled or failed result for any other code changes nothing. This includes a
            // cancelled disable verification, which leaves the box ticked as onCheckedChanged set
            // it.
            return;
        }

        switch (requestCode) {
            case REQUEST_CREATE_PASSCODE:
                // A "length" extra marks a passcode created from the length dialog, and only the
                // digit count is shown and stored; for example, 5 shows "5 Digit". Mode 1 is still
                // stored below by fall-through.
                if (data != null && data.hasExtra("length")) {
                    int digit = data.getIntExtra("length", 4);
                    tvPasscodeLength.setText((digit + " Digit"));
                    AppSettings.get().setRecoveryPasscodeDigit(digit);
                } else {
                    // Without the extra, this was the first passcode. The callback ticks the
                    // enable box directly, so if the box was unticked, the attached listener runs
                    // onCheckedChanged, which stores the enabled flag.
                    LockSetting.get().setLockMode(1, true, () -> {
                        if (getView() != null) {
                            ((CheckBox) getView().findViewById(R.id.cb__hiddenlock_enable)).setChecked(true);
                        }
                    });
                }
                // fall through
            case REQUEST_CHANGE_PASSCODE:
                // Reached directly after a passcode change and by fall-through after a creation.
                // Either way, mode 1 is stored and the passcode rows replace the pattern rows.
                LockSetting.get().setLockMode(1, true);
                if (getView() != null) {
                    getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.VISIBLE);
                    getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
                }
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[1]);
                break;
            case REQUEST_CREATE_PATTERN:
                // After a pattern is created, the callback ticks the enable box through its
                // listener, and the change case below stores mode 2 and shows the pattern rows.
                LockSetting.get().setLockMode(2, true, () -> {
                    if (getView() != null) {
                        ((CheckBox) getView().findViewById(R.id.cb__hiddenlock_enable)).setChecked(true);
                    }
                });
                // fall through
            case REQUEST_CHANGE_PATTERN:
                if (getView() != null) {
                    getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
                    getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.VISIBLE);
                }
                LockSetting.get().setLockMode(2, true);
                tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[2]);
                break;
        }
    }

    /**
     * Launches the verifier for the stored style: passcode for mode 1, pattern for any other
     * value. The given request code is passed through so onActivityResult knows what was being
     * verified.
     */
    private void openVerify(int type) {
        if (getActivity() == null) {
            return;
        }

        if (LockSetting.get().getLockMode(true) == 1) {
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), type);
        } else {
            startActivityForResult(PatternActivity.getIntent(getActivity(), true), type);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Changes that arrive after the view is gone are ignored.
        if (getView() == null) {
            return;
        }
        if (buttonView.getId() == R.id.cb__hiddenlock_enable) {
            int lockMode = LockSetting.get().getLockMode(true);
            // Ticking with no style stored undoes the tick and opens the type picker instead. The
            // picker's create or select paths tick the box later.
            if (isChecked && lockMode == 0) {
                setCheck(buttonView.getId(), false);
                getView().findViewById(R.id.lin_lock_security_type).performClick();
                return;
            } else if (!isChecked && LockSetting.get().isLockHiddenEnabled() && lockMode > 0) {
                // The box stays ticked until the verification succeeds.
                setCheck(buttonView.getId(), true);
                openVerify(REQUEST_VERIFY_NONE);
                return;
            }

            // Remaining cases are ticking with a style stored, or unticking while the flag is
            // already off. When ticked, only the rows of the stored style are shown.
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(isChecked && (lockMode == 1) ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(isChecked && (lockMode == 2) ? View.VISIBLE : View.GONE);
            LockSetting.get().setLockHiddenEnable(isChecked);
            tvHiddenLockSummary.setText(isChecked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_enable_off);

        } else if (buttonView.getId() == R.id.cb__lock_pattern_hide) {
            LockSetting.get().setPatternHidden(isChecked, true);
        } else if (buttonView.getId() == R.id.cb__lock_passcode_random) {
            LockSetting.get().setRandomKeyboardEnabled(isChecked, true);
        } else if (buttonView.getId() == R.id.cb__applock_fp) {
            tvAppLockFpSummary.setText(isChecked ? com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_on : com.welrovan.smart.android.beta.snakegame.R.string.applock_summary_fp_off);
            LockSetting.get().setFingerprintEnabled(isChecked);
        }
    }

    @Override
    public void onClick(View v) {
        if (getActivity() == null) {
            return;
        }
        // A row with exactly two children, the second a CheckBox, just toggles that box, and the
        // listener set by setCheck does the rest. Any other view is dispatched by id below.
        if (v instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) v;
            if (ll.getChildCount() == 2 && ll.getChildAt(1) instanceof CheckBox) {
                ((CheckBox) ll.getChildAt(1)).toggle();
                return;
            }
        }
        int id = v.getId();
        if (id == R.id.lin_lock_security_type) {
            onLockType(v);
        } else if (id == R.id.lin_lock_passcode_change) {
            // The "verify_n_create" extra goes to the passcode screen. A successful result returns
            // as REQUEST_CHANGE_PASSCODE and stores mode 1 again.
            startActivityForResult(PasscodeActivity.getIntent(getActivity(), true).putExtra("verify_n_create", true), REQUEST_CHANGE_PASSCODE);
        } else if (id == R.id.lin_lock_passcode_length) {
            onPasswordLength(v);
        } else if (id == R.id.lin_lock_pattern_change) {
            startActivityForResult(PatternActivity.getIntent(getActivity(), true).putExtra("verify_n_create", true), REQUEST_CHANGE_PATTERN);
        }
    }

    /**
     * Sets a box without running onCheckedChanged by detaching the listener around setChecked,
     * then attaches this fragment as its listener. A missing view or an unknown id is ignored.
     */
    public void setCheck(int id, boolean checked) {
        if (getView() == null) {
            return;
        }
        CheckBox checkBox = getView().findViewById(id);
        if (checkBox == null) {
            return;
        }
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(this);
    }

    private void onPasswordLength(View anchor) {
        if (getActivity() == null) {
            return;
        }
        // Maps the stored digit count to a dialog index: 4 to 0, 5 to 1 and 6 to 2. The chosen
        // index maps back by adding 4.
        int lastLength = AppSettings.get().getRecoveryPasscodeDigit() - 4;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_passcode_digit);
        // The single button is labelled cancel and closes the dialog without change; picking an
        // item acts at once.
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        String digitText = getResources().getString(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_digit);
        builder.setSingleChoiceItems(new String[]{"4 " + digitText, "5 " + digitText, "6 " + digitText}, lastLength, (dialog, which) -> {
            int length = (which + 4);
            // A length with no stored passcode starts creation with that length, and the result
            // updates the digit count through the "length" branch in onActivityResult. A length
            // that already has a passcode is made current directly.
            if (AppSettings.get().getRecoveryPasscode(length).isEmpty()) {
                startActivityForResult(PasscodeActivity.getIntent(getActivity(), true).putExtra("length", length), REQUEST_CREATE_PASSCODE);
            } else {
                AppSettings.get().setRecoveryPasscodeDigit(length);
                tvPasscodeLength.setText((length + " " + digitText));
            }
            dialog.dismiss();
        });
        builder.create().show();
    }

    private void onLockType(View anchor) {
        if (getActivity() == null) {
            return;
        }
        // Preselects the active style, or index 0 when the lock is disabled; with index 0
        // preselected, no verification is asked below.
        int lastType = (LockSetting.get().isLockHiddenEnabled() ? LockSetting.get().getLockMode(true) : 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.lock_title_select_style);
        builder.setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null);
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.lock_type), lastType, (dialog, which) -> {
            // Leaving an active mode for another one, or for "none", requires verification; the
            // result arrives as REQUEST_VERIFY_NONE plus the picked index.
            if (lastType > 0 && which != lastType) {
                dialog.dismiss();
                openVerify(REQUEST_VERIFY_NONE + which);
                return;
            } else if (which == 1) {
                // Picking passcode with no recovery passcode starts creation; onActivityResult
                // then stores mode 1 and ticks the enable box.
                if (AppSettings.get().getRecoveryPasscode().isEmpty()) {
                    dialog.dismiss();
                    startActivityForResult(PasscodeActivity.getIntent(getActivity(), true), REQUEST_CREATE_PASSCODE);
                    return;
                }
            } else if (which == 2) {
                // Picking pattern with no recovery pattern starts creation, handled by the
                // REQUEST_CREATE_PATTERN case.
                if (AppSettings.get().getRecoveryPattern().isEmpty()) {
                    dialog.dismiss();
                    startActivityForResult(PatternActivity.getIntent(getActivity(), true), REQUEST_CREATE_PATTERN);
                    return;
                }
            }
            // Reached with no active mode, or for the active one. Choosing "none" keeps the
            // stored mode and only clears the enabled flag.
            LockSetting.get().setLockHiddenEnable(which > 0);
            setCheck(R.id.cb__hiddenlock_enable, which > 0);
            if (which > 0) {
                LockSetting.get().setLockMode(which, true);
            }
            if (getView() == null) {
                return;
            }
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(which == 1 ? View.VISIBLE : View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(which == 2 ? View.VISIBLE : View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[which]);
            dialog.dismiss();
        });
        builder.create().show();
    }


}
