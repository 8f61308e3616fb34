package com.welrovan.smart.android.beta.settings.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * General screen, opened from the settings list. Nothing in the launcher reads a general option
 * of its own yet, so the screen holds no rows.
 */
public class GeneralSettingFragment extends BaseSettingFragment {

    public static GeneralSettingFragment getInstance() {
        return new GeneralSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ScrollView(inflater.getContext());
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_general;
    }
}
