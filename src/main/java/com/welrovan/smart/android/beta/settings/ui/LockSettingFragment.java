/*
 * Lock settings screen built on BaseLockSettingFragment that supplies ProfileCropActivity as the
 * profile class and watches secure system settings. onInit registers one observer on the
 * notification badging and notification listener keys and another on the enabled accessibility
 * services key. Each observer reports a change to the fragment only when the state it reads
 * differs from the last one; onDestroy unregisters both. onInit also handles a "reset_auth" intent
 * extra by clearing the stored credential and starting creation of a new one with the request
 * codes inherited from the base fragment.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.view.View;

import com.welrovan.smart.android.beta.blur.ProfileCropActivity;
import com.welrovan.smart.android.beta.lock.AccessibilityUtils;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.utils.SettingsObserver;

public class LockSettingFragment extends BaseLockSettingFragment {

    private static final String ACCESSIBILITY_KEY = "enabled_accessibility_services";
    public static final String NOTIFICATION_BADGING = "notification_badging";
    private static final String NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners";


    private IconBadgingObserver mIconBadgingObserver;

    private AccessibilityServiceObserver accessibilityServiceObserver = null;

    /**
     * Calls onNotificationSettingChanged only when notified with true and Tool reports a
     * notification access state different from the last one. The starting state is read at
     * construction.
     */
    private static class IconBadgingObserver extends SettingsObserver.Secure {
        private final ContentResolver mResolver;
        private boolean serviceEnabled;
        final LockSettingFragment fragment;

        public IconBadgingObserver(ContentResolver resolver, LockSettingFragment fragment) {
            super(resolver);
            mResolver = resolver;
            this.fragment = fragment;
            serviceEnabled = Tool.isNotificationEnabled(fragment.getActivity());
        }

        @Override
        public void onSettingChanged(boolean enabled) {
            if (enabled) {
                boolean newServiceEnabled = Tool.isNotificationEnabled(fragment.getActivity());
                if (newServiceEnabled != serviceEnabled) {
                    fragment.onNotificationSettingChanged(newServiceEnabled);
                    serviceEnabled = newServiceEnabled;
                }
            }
        }
    }

    /**
     * Reports accessibility service changes the same way, but on every notification regardless of
     * the flag. When the activity is gone it returns without updating oldValue, so the change is
     * still reported on the next notification.
     */
    private static class AccessibilityServiceObserver extends SettingsObserver.Secure {
        final BaseLockSettingFragment fragment;
        private boolean oldValue = false;

        AccessibilityServiceObserver(ContentResolver resolver, BaseLockSettingFragment fragment) {
            super(resolver);
            this.fragment = fragment;
            oldValue = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());
        }

        @Override
        public void onSettingChanged(boolean enabled) {
            boolean newValue = AccessibilityUtils.isAccessibilityServiceEnabled(fragment.getActivity());
            if (newValue != oldValue) {
                if (fragment != null) {
                    if (fragment.getActivity() == null) {
                        return;
                    }
                    fragment.onAccessibilitySettingChanged(newValue);
                    oldValue = newValue;
                }
            }
        }
    }

    @Override
    protected Class<? extends Activity> getProfileClass() {
        return ProfileCropActivity.class;
    }

    @Override
    protected void handleLockPostVerify(boolean resume) {
        super.handleLockPostVerify(resume);

    }


    @Override
    protected void onInit(View v) {
        Activity act = getActivity();
        if (act == null) {
            return;
        }
        // Observers are created here and released in onDestroy. If there is no activity, the
        // fields stay null, which onDestroy's null checks handle. A recreated view runs this again,
        // so the observers of the previous view are released first.
        if (mIconBadgingObserver != null) mIconBadgingObserver.unregister();
        if (accessibilityServiceObserver != null) accessibilityServiceObserver.unregister();
        mIconBadgingObserver = new IconBadgingObserver(act.getContentResolver(), this);
        mIconBadgingObserver.register(NOTIFICATION_BADGING, NOTIFICATION_ENABLED_LISTENERS);

        accessibilityServiceObserver = new AccessibilityServiceObserver(act.getContentResolver(), this);
        accessibilityServiceObserver.register((ACCESSIBILITY_KEY));

        int lockMode = LockSetting.get().getLockMode(false);
        // The extra is removed once handled, so the reset runs only once for this intent. The
        // extra is ignored when no mode is stored or the view is missing.
        if (act.getIntent().hasExtra("reset_auth") && lockMode > 0) {
            if (getView() == null) {
                return;
            }
            act.getIntent().removeExtra("reset_auth");
            getView().findViewById(R.id.lin_lock_passcode).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_lock_pattern).setVisibility(View.GONE);
            getView().findViewById(R.id.lin_set_avatar).setVisibility(View.GONE);
            tvSecureType.setText(getResources().getStringArray(R.array.lock_type)[0]);
            // Tells the screen receiver to reload, with setPackage limiting delivery to this app's
            // package.
            act.getApplicationContext().sendBroadcast(new Intent("com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD").setPackage(act.getPackageName()));
            if (lockMode == 1) {
                // In passcode mode, the passcode is cleared and creation restarts with the stored
                // digit count. In pattern mode, the pattern is cleared and mode 0 is stored before
                // creation starts with "create_only".
                LockSetting.get().clearPasscode();
                startActivityForResult(new Intent(act, PasscodeActivity.class).putExtra("length", LockSetting.get().getRecoveryPasscodeDigit()), REQUEST_CREATE_PASSCODE);
            } else if (lockMode == 2) {
                LockSetting.get().setRecoveryPattern("");
                LockSetting.get().setLockMode(0, false);
                startActivityForResult(new Intent(act, PatternActivity.class).putExtra("create_only", true), REQUEST_CREATE_PATTERN);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Nulling each field after unregistering lets a later onInit skip it, so an observer is
        // never unregistered twice.
        if (mIconBadgingObserver != null) {
            mIconBadgingObserver.unregister();
            mIconBadgingObserver = null;
        }
        if (accessibilityServiceObserver != null) {
            accessibilityServiceObserver.unregister();
            accessibilityServiceObserver = null;
        }
        super.onDestroy();
    }


}
