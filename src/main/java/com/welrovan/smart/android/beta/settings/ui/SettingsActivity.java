package com.welrovan.smart.android.beta.settings.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.akexorcist.localizationactivity.ui.LocalizationActivity;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.widget.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Host of the settings screens. SettingsFragment is the root list in content_settings; each row
 * adds its screen on top of it (SettingsFragment.showFragment), and back or up pops it again.
 * EXTRA_ID carries the view id of a row of SettingsFragment to open at start (a deep link).
 * Shown in the language picked on the Help screen, as the app's other activities.
 */
public class SettingsActivity extends LocalizationActivity {

    public static final String EXTRA_ID = "settings_extra_id";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.init(getApplicationContext());
        LockSetting.init(getApplicationContext());
        setContentView(R.layout.activity_settings);
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.content_settings, new SettingsFragment(), SettingsFragment.TAG_SETTINGS)
                    .commitNow();
        }
        fm.addOnBackStackChangedListener(this::updateTitle);
        updateTitle();
    }

    /**
     * Shows the title of the screen on top and the up arrow while a sub-screen is open.
     */
    public void updateTitle() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment top = fm.findFragmentById(R.id.content_settings);
        if (top instanceof BaseSettingFragment) {
            setTitle(((BaseSettingFragment) top).getTitleRes());
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(fm.getBackStackEntryCount() > 0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            getOnBackPressedDispatcher().onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Fragment main = getSupportFragmentManager().findFragmentByTag(SettingsFragment.TAG_SETTINGS);
        if (main instanceof SettingsFragment) {
            ((SettingsFragment) main).onNewIntent(intent);
        }
    }

    /**
     * Results of launches started by the activity itself (permission dialogs, the battery and
     * theme screens) are handed to the screens that wait for them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment f : screens()) {
            if (f instanceof PermissionUtils.IOnPermissionActivity) {
                ((PermissionUtils.IOnPermissionActivity) f).onActivityResultHandle(requestCode, resultCode, data);
            } else if (f instanceof PermissionsCheckFragment) {
                ((PermissionsCheckFragment) f).onActivityResultHandle(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment f : screens()) {
            if (f instanceof PermissionUtils.IOnPermissionActivity) {
                ((PermissionUtils.IOnPermissionActivity) f).onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
            } else if (f instanceof PermissionsCheckFragment) {
                ((PermissionsCheckFragment) f).onRequestPermissionsResultHandle(requestCode, permissions, grantResults);
            }
        }
    }

    private List<Fragment> screens() {
        List<Fragment> list = new ArrayList<>();
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null && f.isAdded()) list.add(f);
        }
        return list;
    }
}
