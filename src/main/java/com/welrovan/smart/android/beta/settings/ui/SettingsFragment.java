/*
 * Serves as the top-level settings menu. Each clickable row goes to onClick, which adds a detail
 * fragment over the settings container, starts an activity, or runs an action such as picking the
 * default home app or asking for a battery-optimization exemption. When the update helper reports
 * an available update, an anonymous callback fills in an update banner, and the isImmediate and
 * isDownloaded fields carry that state to the banner's click. The hidden-apps and app-lock rows
 * first start a passcode or pattern check when one is configured, and onActivityResult opens the
 * screen only on RESULT_OK. A row can also be clicked in code from an EXTRA_ID view id carried by
 * the launching intent or a later one.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.launcher3.InvariantDeviceProfile;
import com.android.launcher3.LauncherAppState;
import com.welrovan.smart.android.beta.Launcher;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.lock.PasscodeActivity;
import com.welrovan.smart.android.beta.lock.PatternActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.weather.WeatherActivity;
import com.welrovan.smart.android.beta.wizard.DialogUtils;
import com.welrovan.smart.androidx.utils.UpdateHelper;

public class SettingsFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Request codes for the two lock checks; onActivityResult matches on them to choose which
     * protected screen to open once the check succeeds.
     */
    private static final int REQUEST_VERIFY_LOCK_HIDDEN = 18;
    private static final int REQUEST_VERIFY_LOCK_APPLOCK = 19;

    /**
     * Tags given to the fragments added by showFragment; TAG_SETTINGS is instead the back-stack
     * entry name that every added transaction shares.
     */
    public static final String TAG_SETTINGS = "tag_main";
    public static final String TAG_DISPLAY = "tag_display";
    public static final String TAG_ABOUT = "tag_about";
    public static final String TAG_DESKTOP = "tag_desktop";
    public static final String TAG_DRAWER = "tag_drawer";
    public static final String TAG_LOCKER = "tag_lockscreen";
    public static final String TAG_SEARCH = "tag_search";
    public static final String TAG_APPLOCK = "tag_applock";
    public static final String TAG_GENERAL = "tag_general";
    public static final String TAG_HIDEAPPS = "tag_hideapps";
    public static final String TAG_HIDDENLOCK = "tag_hiddenlock";
    public static final String TAG_GESTURE = "tag_gesture";
    public static final String TAG_LOCKED_APPS = "tag_applocked";
    public static final String TAG_HELP = "tag_help";
    public static final String TAG_ICONSIZE = "tag_iconsize";
    public static final String TAG_PERMISSION = "tag_permission";
    public static final String TAG_HIDDENAPPS = "tag_hiddenapps";

    /**
     * Set true in onViewCreated, onStart and getTitleRes and false in onPause and onStop; the
     * update callback reports it as whether the activity is visible.
     */
    private boolean isScreenActive;
    private TextView txtError;

    /**
     * Created only when an update is reported as available and nulled in onDestroyView, so every
     * use checks for null first.
     */
    private UpdateHelper updateHelper;
    /**
     * Badge on the lock-screen row, shown while newLayoutIcon returns true and hidden once that
     * row is opened.
     */
    private TextView txtNew;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the update helper together with the view, since its callback refers to views of
        // this layout; after this, a click on the update row does nothing.
        if (updateHelper != null) {
            updateHelper.onDestroy();
            updateHelper = null;
        }
    }

    @Override
    public void onPause() {
        isScreenActive = false;
        super.onPause();
    }



    @Override
    public void onStop() {
        isScreenActive = false;
        super.onStop();
    }

    /**
     * Set by updateAvailable to choose between the immediate and the flexible update flow when the
     * update row is clicked.
     */
    private boolean isImmediate = false;
    /**
     * Set once the update has downloaded, which switches the update row's click from starting the
     * download to installing and restarting.
     */
    private boolean isDownloaded = false;

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        isScreenActive = true;
        rootView.findViewById(R.id.lin_home).setOnClickListener(this);
        rootView.findViewById(R.id.lin_batteryOpt).setOnClickListener(this);
        rootView.findViewById(R.id.lin_display).setOnClickListener(this);
        rootView.findViewById(R.id.lin_app_drawer).setOnClickListener(this);
        rootView.findViewById(R.id.lin_locker).setOnClickListener(this);
        rootView.findViewById(R.id.lin_updateAvailable).setOnClickListener(this);
        Activity ac = getActivity();
        // With no activity, the update check and all the listeners below are skipped, so those
        // rows stay inert.
        if (ac == null) return;
        // The helper and its callback exist only when an update is flagged; otherwise the update
        // section keeps whatever visibility the layout gives it.
        if (UpdateHelper.isUpdateAvailable(ac)) {
            updateHelper = new UpdateHelper(ac, Launcher.class);
            final TextView title = rootView.findViewById(R.id.tv_update_title);
            final TextView updateNote = rootView.findViewById(R.id.tv_update_msg);
            updateHelper.registerCallBack(new UpdateHelper.OnUpdateAvailableCallback() {
                @Override
                public boolean isActivityVisible() {
                    return isScreenActive;
                }

                @Override
                public void updateAvailable(boolean isImmediate, UpdateHelper.PromptType promptType) {
                    // Records the prompt kind for the later click, and clears isDownloaded because
                    // a newly reported update has not been downloaded yet.
                    SettingsFragment.this.isImmediate = isImmediate;
                    System.out.println("updateAvailable " + isImmediate + " " + promptType);
                    isDownloaded = false;
                    rootView.findViewById(R.id.lin_updates).setVisibility(View.VISIBLE);
                    title.setText(com.welrovan.smart.android.beta.snakegame.R.string.upd_title_available);
                    updateNote.setText(com.welrovan.smart.android.beta.snakegame.R.string.upd_msg_flexible);
                }

                @Override
                public void noUpdateAvailable() {
                    System.out.println("noUpdateAvailable ");
                    rootView.findViewById(R.id.lin_updates).setVisibility(View.GONE);
                }

                @Override
                public void updateStarted(boolean immediate) {
                    System.out.println("updateStarted immediate:" + immediate);
                    // runOnUiThread runs the toast on the UI thread even if the helper calls back
                    // on another thread.
                    ac.runOnUiThread(() ->
                            Toast.makeText(ac, com.welrovan.smart.android.beta.snakegame.R.string.msg_updating, Toast.LENGTH_SHORT)
                                    .show());
                }

                @Override
                public void updateDownloaded() {
                    // The flag is set before the check, so it records the download even when the
                    // fragment is detached. The banner and prompt are only touched while the view
                    // exists.
                    isDownloaded = true;
                    if (isAdded() && getView() != null) {
                        rootView.findViewById(R.id.lin_updates).setVisibility(View.VISIBLE);
                        System.out.println("updateDownloaded ");
                        title.setText(com.welrovan.smart.android.beta.snakegame.R.string.upd_title_ready_install);
                        updateNote.setText(com.welrovan.smart.android.beta.snakegame.R.string.upd_msg_ready_install);
                        if (updateHelper != null) {
                            // Confirming the prompt completes the update, then clicks the restart
                            // row, which sets the restart flag and finishes the task.
                            Launcher.showUpdated(ac, () -> updateHelper.completeUpdate(() -> rootView.findViewById(R.id.lin_restart).performClick()));
                        }
                    }
                }
            });
            // The info icon toggles the update note between shown and hidden on each tap.
            rootView.findViewById(R.id.im_update_info).setOnClickListener((v) -> {
                if (updateNote.getVisibility() == View.VISIBLE) {
                    updateNote.setVisibility(View.GONE);
                } else {
                    updateNote.setVisibility(View.VISIBLE);
                }
            });
        }


        rootView.findViewById(R.id.lin_search).setOnClickListener(this);
        rootView.findViewById(R.id.lin_applock).setOnClickListener(this);
        rootView.findViewById(R.id.lin_themes).setOnClickListener(this);
        rootView.findViewById(R.id.lin_general).setOnClickListener(this);
        rootView.findViewById(R.id.lin_hideapps).setOnClickListener(this);
        rootView.findViewById(R.id.lin_gesture).setOnClickListener(this);
        rootView.findViewById(R.id.lin_iconsize).setOnClickListener(this);
        rootView.findViewById(R.id.lin_about).setOnClickListener(this);
        rootView.findViewById(R.id.lin_rate).setOnClickListener(this);
        rootView.findViewById(R.id.lin_restart).setOnClickListener(this);
        rootView.findViewById(R.id.lin_social).setOnClickListener(this);
        rootView.findViewById(R.id.lin_help).setOnClickListener(this);
        rootView.findViewById(R.id.lin_weather).setOnClickListener(this);
        txtError = rootView.findViewById(R.id.icon_err);
        txtNew = rootView.findViewById(R.id.icon_change);
        TextView txtBatteryNote = rootView.findViewById(R.id.tv_battery_note);
        // Same toggle for the battery explanation note.
        rootView.findViewById(R.id.im_info_battery).setOnClickListener((v) -> {
            if (txtBatteryNote.getVisibility() == View.VISIBLE) {
                txtBatteryNote.setVisibility(View.GONE);
            } else {
                txtBatteryNote.setVisibility(View.VISIBLE);
            }
        });
        // The permission row is shown and wired only on API 23 and later, where runtime
        // permissions exist; on older systems it keeps its layout visibility and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            rootView.findViewById(R.id.lin_permission).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.div_permission).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.lin_permission).setOnClickListener(this);
        }
        // Shows the "!" badge at once if any permission is missing; txtError was bound just above,
        // so the check runs.
        resetPermission();
        // The lock-screen row shows either its regular icon or the "new" badge, never both.
        boolean isNewLayout = newLayoutIcon(getActivity());
        rootView.findViewById(R.id.icon_lockscreen).setVisibility(!isNewLayout ? View.VISIBLE : View.GONE);
        txtNew.setVisibility(isNewLayout ? View.VISIBLE : View.GONE);
        // The requested row is opened only on first creation. The null savedInstanceState check
        // keeps a re-created fragment from opening the same screen again, and an id of 0 means no
        // row.
        if (requireActivity().getIntent().hasExtra(SettingsActivity.EXTRA_ID) && savedInstanceState == null) {
            int extraId = requireActivity().getIntent().getIntExtra(SettingsActivity.EXTRA_ID, 0);
            if (extraId != 0) {
                rootView.findViewById(extraId).performClick();
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The battery screen's result needs no handling here; the battery row's visibility is
        // worked out in getTitleRes.
        if (requestCode == PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY) {
            //do nothing
        } else if (requestCode == REQUEST_VERIFY_LOCK_HIDDEN && Activity.RESULT_OK == resultCode) {
            Crash.logScreenView(Crash.Screens.HiddenAppsSetting, "Settings", HiddenAppsFragment.class);
            showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
        } else if (requestCode == REQUEST_VERIFY_LOCK_APPLOCK && Activity.RESULT_OK == resultCode) {
            Crash.logScreenView(Crash.Screens.AppLockSetting, "Settings", AppLockSettingFragment.class);
            showFragment(new AppLockSettingFragment(), TAG_APPLOCK);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        isScreenActive = true;
    }

    /**
     * Besides returning the title string, each call refreshes the set-home row, the battery row
     * and the permission badge, and marks the screen active. The battery row needs API 23 or
     * later, this launcher set as default home, and optimization still on. For example, as default
     * home on API 26 with optimization on, the set-home row hides and the battery row shows.
     */
    @Override
    public int getTitleRes() {
        if (getActivity() != null) {
            isScreenActive = true;
            boolean isSelectedAsHome = HomeUtils.isDefaultSet(getActivity());
            boolean shouldShowBattery = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    && isSelectedAsHome
                    && !PermissionUtils.isBatteryOptimizationDisabled(getActivity());
            if (getView() != null) {
                getView().findViewById(R.id.lin_set_home).setVisibility(isSelectedAsHome ? View.GONE : View.VISIBLE);
                getView().findViewById(R.id.lin__batteryOpt).setVisibility(shouldShowBattery ? View.VISIBLE : View.GONE);
            }
            resetPermission();
        }
        return com.welrovan.smart.android.beta.snakegame.R.string.title_cmm_setting;
    }

    /**
     * Does nothing until onViewCreated binds txtError; otherwise it shows "!" if any permission is
     * missing and hides the badge when all are granted.
     */
    private void resetPermission() {
        if (txtError != null) {
            if (!PermissionUtils.hasAllPermission(getActivity(), true)) {
                txtError.setText("!");
                txtError.setVisibility(View.VISIBLE);
            } else {
                txtError.setVisibility(View.GONE);
            }
        }
    }


    /**
     * First tries the direct per-package exemption request. If no activity can handle it or
     * starting it throws, it falls back to a dialog that opens the system's battery-optimization
     * list. The direct request is started from the activity, while the fallback uses this
     * fragment's startActivityForResult. Below API 23, or with a null activity, nothing happens.
     */
    private void batteryAlert(Activity ac) {
        if (PermissionUtils.ATLEAST_M && ac != null) {
            try {
                // The "package:" URI names this app as the one asking for the exemption.
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + ac.getPackageName()));
                if (PermissionUtils.isCallable(ac, intent)) {
                    ac.startActivityForResult(intent, PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);
                    // Returning here skips the fallback dialog once the direct request has
                    // started.
                    return;
                }
            } catch (Exception ignored) {
            }
            new AlertDialog.Builder(ac)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.permission_title_nokill)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.permission_message_nokill)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_proceed, (dialog, which) -> {
                        try {
                            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the system settings screen
                            // out of the back stack and the recents list once the user leaves it.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivityForResult(intent, PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY);
                        } catch (Exception ignored) {
                        }
                    })
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel, null)
                    .show();
        }
    }

    @Override
    public void onClick(View view) {
        FragmentActivity ac = getActivity();
        if (ac == null) {
            return;
        }
        // Two separate if chains test the same id: the first covers home, battery and permissions,
        // the second the rest. As the ids differ, a click matches at most one branch.
        int id = view.getId();
        if (id == R.id.lin_home) {
            // Asks to choose a home app only when this launcher is not already the default;
            // otherwise the click does nothing.
            if (!HomeUtils.isDefaultSet(getActivity())) {
                HomeUtils.selectHome(getActivity(), SettingsActivity.class, new ComponentName(getActivity(), Launcher.class));
            }
        } else if (id == R.id.lin_batteryOpt) {
            boolean isDisabled = PermissionUtils.isBatteryOptimizationDisabled(ac);
            if (!isDisabled) {
                batteryAlert(ac);
            }
        } else if (id == R.id.lin_permission) {
            // Refreshes the badge before the permission screen is shown over this menu.
            resetPermission();
            showFragment(new PermissionsCheckFragment(), TAG_PERMISSION);
        }


        if (id == R.id.lin_display) {
            Crash.logScreenView(Crash.Screens.DisplaySetting, "Settings", DisplayFragment.class);
            showFragment(new DisplayFragment(), TAG_DISPLAY);
        } else if (id == R.id.lin_desktop) {
            // no action for the desktop entry
        } else if (id == R.id.lin_app_drawer) {
            Crash.logScreenView(Crash.Screens.AppDrawerSetting, "Settings", AppDrawerFragment.class);
            showFragment(new AppDrawerFragment(), TAG_DRAWER);
        } else if (id == R.id.lin_locker) {
            Crash.logScreenView(Crash.Screens.LockSetting, "Settings", LockSettingFragment.class);
            showFragment(new LockSettingFragment(), TAG_LOCKER);
            // Opening lock settings writes false to the "new" flag and swaps the badge for the
            // regular icon, undoing what onViewCreated showed.
            markReadLayoutIcon(getActivity());
            txtNew.setVisibility(View.GONE);
            if (getView() != null) getView().findViewById(R.id.icon_lockscreen).setVisibility(View.VISIBLE);
        } else if (id == R.id.lin_updateAvailable) {
            // With no helper, the click does nothing. Once the update has downloaded, confirming
            // completes it, sets the restart flag and finishes every activity in the task. Before
            // that, it starts the immediate or flexible flow that updateAvailable chose.
            if (updateHelper != null) {
                if (isDownloaded) {
                    Launcher.showUpdated(ac, () -> updateHelper.completeUpdate(() -> {
                        SharedValues.mShouldRestart = true;
                        isDownloaded = false;
                        getActivity().finishAffinity();
                    }));
                } else {
                    if (isImmediate) {
                        updateHelper.startImmediateUpdate();
                    } else {
                        updateHelper.startFlexibleUpdate();
                    }
                }
            }
        } else if (id == R.id.lin_themes) {
            Crash.logScreenView(Crash.Screens.ThemesBySetting, "Settings", ThemesActivity.class);
            // Started from the activity, so the result goes to the activity's onActivityResult and
            // not to this fragment's.
            getActivity().startActivityForResult(
                    new Intent(getActivity(), ThemesActivity.class),
                    4390);
        } else if (id == R.id.lin_general) {
            Crash.logScreenView(Crash.Screens.GeneralSetting, "Settings", GeneralSettingFragment.class);
            showFragment(GeneralSettingFragment.getInstance(), TAG_GENERAL);
        } else if (id == R.id.lin_search) {
            Crash.logScreenView(Crash.Screens.SearchSetting, "Settings", SearchFragment.class);
            showFragment(new SearchFragment(), TAG_SEARCH);
        } else if (id == R.id.lin_applock) {
            // Mode 1 leads to the passcode check and mode 2 to the pattern check, each only if its
            // recovery value is non-empty. Any other case opens the screen directly. For example,
            // mode 2 with an empty recovery pattern opens app-lock settings with no check.
            int lockMode = LockSetting.get().getLockMode(true);
            if (lockMode == 1
                    && !AppSettings.get().getRecoveryPasscode().isEmpty()) {
                startActivityForResult(
                        PasscodeActivity.getIntent(getActivity(), true),
                        REQUEST_VERIFY_LOCK_APPLOCK);
            } else if (lockMode == 2
                    && !AppSettings.get().getRecoveryPattern().isEmpty()) {
                startActivityForResult(
                        PatternActivity.getIntent(getActivity(), true),
                        REQUEST_VERIFY_LOCK_APPLOCK);
            } else {
                Crash.logScreenView(Crash.Screens.AppLockSetting, "Settings", AppLockSettingFragment.class);
                showFragment(new AppLockSettingFragment(), TAG_APPLOCK);
            }
        } else if (id == R.id.lin_hideapps) {
            // Same as app lock, but isLockHiddenEnabled must also be true; when it is false,
            // hidden apps open directly whatever the lock mode.
            int lockMode = LockSetting.get().getLockMode(true);
            if (lockMode == 1
                    && LockSetting.get().isLockHiddenEnabled()
                    && !AppSettings.get().getRecoveryPasscode().isEmpty()) {
                startActivityForResult(
                        PasscodeActivity.getIntent(getActivity(), true),
                        REQUEST_VERIFY_LOCK_HIDDEN);
            } else if (lockMode == 2
                    && LockSetting.get().isLockHiddenEnabled()
                    && !AppSettings.get().getRecoveryPattern().isEmpty()) {
                startActivityForResult(
                        PatternActivity.getIntent(getActivity(), true),
                        REQUEST_VERIFY_LOCK_HIDDEN);
            } else {
                Crash.logScreenView(Crash.Screens.HiddenAppsSetting, "Settings", HiddenAppsFragment.class);
                showFragment(HiddenAppsFragment.getInstance(), TAG_HIDDENAPPS);
            }
        } else if (id == R.id.lin_gesture) {
            Crash.logScreenView(Crash.Screens.GestureSetting, "Settings", GestureNewSettingFragment.class);
            showFragment(GestureNewSettingFragment.getInstance(), TAG_GESTURE);
        } else if (id == R.id.lin_iconsize) {
            Crash.logScreenView(Crash.Screens.IconSizeSetting, "Settings", IconSizeFragment.class);
            showFragment(new IconSizeFragment(), TAG_ICONSIZE);
        } else if (id == R.id.lin_about) {
            Crash.logScreenView(Crash.Screens.AboutUs, "Settings", AboutusActivity.class);
            startActivity(new Intent(getActivity(), AboutusActivity.class));
        } else if (id == R.id.lin_help) {
            Crash.logScreenView(Crash.Screens.HelpSetting, "Settings", HelpFragment.class);
            showFragment(new HelpFragment(), TAG_HELP);
        } else if (id == R.id.lin_social) {
            DialogUtils.openSocialDialog(getActivity());
        } else if (id == R.id.lin_rate) {
            Crash.logScreenView(Crash.Screens.RateApp, "Settings", SettingsFragment.class);
            // Opens the store page for a package name written as a literal, not the one from
            // getPackageName.
            ThemeUtils.openMarketPackage(getActivity(), "com.welrovan.smart.android.beta");
        } else if (id == R.id.lin_weather) {
            Crash.logScreenView(Crash.Screens.Weather, "Settings", WeatherActivity.class);
            startActivity(new Intent(getActivity(), WeatherActivity.class));
        } else if (id == R.id.lin_restart) {
            // The restart flag is set before finishAffinity, so it is already true while the
            // task's activities are finishing.
            SharedValues.mShouldRestart = true;
            getActivity().finishAffinity();
        }
    }

    /**
     * Resets the two shared launcher singletons, then starts Launcher with NEW_TASK and
     * CLEAR_TASK, which clears the old task, and finishes this activity. Any exception is
     * swallowed.
     */
    private void restartLauncher() {
        try {
            Intent intent = new Intent(getActivity(), Launcher.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            InvariantDeviceProfile.INSTANCE.reset();
            LauncherAppState.INSTANCE.reset();
            getActivity().startActivity(intent);
            getActivity().finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds rather than replaces, so this menu stays in the container beneath the new screen. Each
     * transaction goes on the back stack under TAG_SETTINGS, so Back removes the newest screen.
     * The cast throws if the host is not an AppCompatActivity.
     */
    public void showFragment(Fragment fragment, String tag) {
        AppCompatActivity ac = (AppCompatActivity) getActivity();
        if (ac == null) return;
        FragmentTransaction transaction = ac.getSupportFragmentManager().beginTransaction();
        transaction.add(com.welrovan.smart.android.beta.widget.R.id.content_settings, fragment, tag);
        transaction.addToBackStack(TAG_SETTINGS).commit();
        if (ac.getSupportActionBar() != null)
            ac.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Returns false when the installed version code is below 95; otherwise it returns the
     * "perm_lockscreen" flag, which defaults to true so the badge shows until markReadLayoutIcon
     * stores false.
     */
    public static boolean newLayoutIcon(Context context) {
        if (ThemeUtils.get().getVersionCode(context,context.getPackageName()) < 95){
            return false;
        }
        return context.getSharedPreferences("_changes", Context.MODE_PRIVATE).getBoolean("perm_lockscreen", true);
    }

    /**
     * Skips the write when the flag is already false or the version is below the threshold; commit
     * writes the preference at once.
     */
    public static void markReadLayoutIcon(Context context) {
        if (!newLayoutIcon(context)) {
            return;
        }
        context.getSharedPreferences("_changes", Context.MODE_PRIVATE).edit().putBoolean("perm_lockscreen", false).commit();
    }


    /**
     * Handles an intent delivered to an existing instance. It does nothing before the view exists
     * and ignores an id of 0. Any exception thrown while finding or clicking the row is printed
     * and swallowed.
     */
    public void onNewIntent(Intent intent) {
        try {
            View view = getView();
            if (view == null)
                return;
            if (intent.hasExtra(SettingsActivity.EXTRA_ID)) {
                int extraId = intent.getIntExtra(SettingsActivity.EXTRA_ID, 0);
                Log.d("TAG", "onNewIntent: " + extraId);
                if (extraId != 0) {
                    view.findViewById(extraId).performClick();
                } else
                    Log.d("TAG", "onNewIntent: " + extraId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
