/*
 * Inflates fragment_search and ties the merge checkbox to AppSettings: the stored value is loaded
 * once, then every change is saved, the two exclude rows are enabled or disabled to match, and
 * SharedValues.mShouldReloadSearch is flagged. The exclude-list row opens HiddenAppsFragment in
 * search-only mode through the root SettingsFragment. The reset row asks for confirmation before
 * clearing that list.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.androidx.CMMAppFilter;

/**
 * Search screen: whether hidden apps are also left out of search (AppSettings
 * hideHiddenAppInSearch, read by CMMAppFilter.isExcludedSearch), the apps left out of search, and
 * a reset of that list.
 */
public class SearchFragment extends BaseSettingFragment implements View.OnClickListener {

    private CheckBox cbMergeHidden;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_search;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cbMergeHidden = view.findViewById(R.id.cb_search_merger_hide);
        view.findViewById(R.id.lin_search_merger_hide).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_excludeapps).setOnClickListener(this);
        view.findViewById(R.id.lin_search_showhistory_excludeapps_reset).setOnClickListener(this);

        // The listener is cleared before the stored value is applied, so loading the state cannot
        // save it back or flag a search reload.
        cbMergeHidden.setOnCheckedChangeListener(null);
        boolean merged = AppSettings.get().hideHiddenAppInSearch();
        cbMergeHidden.setChecked(merged);
        // While hidden apps stand for the search list, the separate list has no effect.
        setExcludeRowsEnabled(view, !merged);
        // Registered only after the initial state is set, so only user changes reach it.
        cbMergeHidden.setOnCheckedChangeListener((button, checked) -> {
            AppSettings.get().setHiddenAppInSearch(checked);
            setExcludeRowsEnabled(view, !checked);
            SharedValues.mShouldReloadSearch = true;
        });
    }

    /**
     * A disabled row still shows, but no longer delivers clicks to onClick.
     */
    private void setExcludeRowsEnabled(View root, boolean enabled) {
        root.findViewById(R.id.lin_search_showhistory_excludeapps).setEnabled(enabled);
        root.findViewById(R.id.lin_search_showhistory_excludeapps_reset).setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lin_search_merger_hide) {
            // Tapping the row toggles the checkbox, which runs its listener, so the row and the
            // box save the same way.
            cbMergeHidden.toggle();
        } else if (id == R.id.lin_search_showhistory_excludeapps) {
            showExcludedApps();
        } else if (id == R.id.lin_search_showhistory_excludeapps_reset) {
            // Kept in a final local so the dialog lambda can use it; a detached fragment just
            // ignores the tap.
            final Activity activity = getActivity();
            if (activity == null) return;
            new AlertDialog.Builder(activity)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.search_title_reset_excluded)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.search_msg_reset_excluded)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.reset_btn_yes, (dialog, which) -> {
                        // Runs only on the positive button; the negative button has no listener
                        // and only closes the dialog.
                        CMMAppFilter.resetAppFilterSearch(activity);
                        SharedValues.mShouldReloadSearch = true;
                    })
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.reset_btn_no, null)
                    .show();
        }
    }

    private void showExcludedApps() {
        if (getActivity() == null) return;
        SettingsFragment main = (SettingsFragment) getActivity().getSupportFragmentManager()
                .findFragmentByTag(SettingsFragment.TAG_SETTINGS);
        // Nothing opens if the root fragment cannot be found under TAG_SETTINGS.
        if (main != null) main.showFragment(HiddenAppsFragment.getInstance(true), SettingsFragment.TAG_HIDDENAPPS);
    }
}
