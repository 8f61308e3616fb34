/*
 * Binds one checkbox to the showLeftPage value in AppSettings, and marks the launcher for a
 * restart whenever that value changes.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;

/**
 * Display screen, opened from the settings list: whether home shows the left page (AppSettings
 * showLeftPage, read when the launcher binds its screens, so a change restarts it).
 */
public class DisplayFragment extends BaseSettingFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_display, container, false);
    }

    @Override
    public int getTitleRes() {
        // The host shows this title while the screen is on top.
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_display;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CheckBox cbLeftPage = view.findViewById(R.id.cb_display_left_page);
        // A tap anywhere on the row toggles the box and so runs the change listener.
        view.findViewById(R.id.lin_display_left_page).setOnClickListener(v -> cbLeftPage.toggle());
        // The stored value is set before the listener is attached, so showing the screen writes
        // nothing.
        cbLeftPage.setChecked(AppSettings.get().isShowLeftPage());
        cbLeftPage.setOnCheckedChangeListener((button, checked) -> {
            AppSettings.get().setShowLeftPage(checked);
            // Set on every change, even one that toggles back to the first value.
            SharedValues.mShouldRestart = true;
        });
    }
}
