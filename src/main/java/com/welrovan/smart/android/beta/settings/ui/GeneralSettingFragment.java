/*
 * Binds one checkbox to the 24-hour clock setting in AppSettings, and stores each change at once.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.settings.AppSettings;

/**
 * General screen, opened from the settings list: the 24-hour clock (AppSettings is24Time, read by
 * DigitalClockView on each update).
 */
public class GeneralSettingFragment extends BaseSettingFragment {

    /**
     * Returns a new fragment on every call.
     */
    public static GeneralSettingFragment getInstance() {
        return new GeneralSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_general, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_general;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        CheckBox cb24Time = view.findViewById(R.id.cb_general_24_time);
        // A tap on the row toggles the box, which runs the listener below.
        view.findViewById(R.id.lin_general_24_time).setOnClickListener(v -> cb24Time.toggle());
        // is24Time is read with a context before the listener is attached, so filling in the box
        // stores nothing.
        cb24Time.setChecked(AppSettings.get().is24Time(requireContext()));
        // Each tick or untick is written at once, with no restart flag.
        cb24Time.setOnCheckedChangeListener((button, checked) -> AppSettings.get().set24Time(checked));
    }
}
