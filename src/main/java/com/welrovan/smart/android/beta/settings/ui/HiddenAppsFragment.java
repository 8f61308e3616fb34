package com.welrovan.smart.android.beta.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.android.launcher3.util.ComponentKey;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.androidx.CMMAppFilter;

/**
 * Hidden apps: a ticked app is left out of the drawer (CMMAppFilter.shouldShowApp) and, while
 * "hide hidden apps in search" is on, out of search. Opened from settings, the drawer popup and
 * the menu (through SettingsActivity's lin_hideapps). Its menu opens LockHiddenFragment, the lock
 * that guards this screen.
 * <p>
 * With {@link #getInstance(boolean)} true, the same list picks the apps left out of search only
 * (CMMAppFilter.hideComponentSearch), for the search screen.
 */
public class HiddenAppsFragment extends AppSelectFragment {

    private static final String ARG_SEARCH = "search_only";
    private static final int MENU_LOCK = 1;

    public static HiddenAppsFragment getInstance() {
        return getInstance(false);
    }

    public static HiddenAppsFragment getInstance(boolean searchOnly) {
        HiddenAppsFragment fragment = new HiddenAppsFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SEARCH, searchOnly);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isSearchOnly() {
        return getArguments() != null && getArguments().getBoolean(ARG_SEARCH, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(!isSearchOnly());
    }

    @Override
    public int getTitleRes() {
        return isSearchOnly() ? com.welrovan.smart.android.beta.snakegame.R.string.setting_title_search_exclude
                : com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenapps;
    }

    @Override
    protected boolean isChecked(Context context, ComponentKey key) {
        return isSearchOnly() ? CMMAppFilter.isExcludedSearchApp(context, key) : CMMAppFilter.isHiddenApp(context, key);
    }

    @Override
    protected void onChecked(Context context, ComponentKey key, boolean checked) {
        if (isSearchOnly()) {
            CMMAppFilter.hideComponentSearch(context, key, checked);
        } else {
            CMMAppFilter.hideComponent(context, key, checked);
            // The drawer is rebuilt from the filter when the launcher comes back.
            SharedValues.mShouldRestart = true;
        }
        SharedValues.mShouldReloadSearch = true;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        menu.add(Menu.NONE, MENU_LOCK, Menu.NONE, com.welrovan.smart.android.beta.snakegame.R.string.setting_title_hiddenlock)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == MENU_LOCK && getActivity() != null) {
            SettingsFragment main = (SettingsFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag(SettingsFragment.TAG_SETTINGS);
            if (main != null) main.showFragment(new LockHiddenFragment(), SettingsFragment.TAG_HIDDENLOCK);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
