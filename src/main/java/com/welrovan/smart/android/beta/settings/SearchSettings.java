/*
 * Reads and writes the list of app components left out of search, under one key in the settings
 * that AppSettingsBase opens with the name search_settings. get returns a static instance built on
 * the application context.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;

import java.util.ArrayList;

/**
 * The search screen's own settings file: the apps left out of search results.
 */
public class SearchSettings extends AppSettingsBase {

    private static final String KEY_EXCLUDED_APPS = "exclude_search_apps";
    private static SearchSettings _instance;

    private SearchSettings(Context context) {
        super(context, "search_settings");
    }

    public static SearchSettings get(Context context) {
        if (_instance == null) {
            _instance = new SearchSettings(context.getApplicationContext());
        }
        return _instance;
    }

    public ArrayList<String> excludeAppInSearch() {
        return getStringList(KEY_EXCLUDED_APPS);
    }

    public void excludeAppInSearch(ArrayList<String> components) {
        setStringList(KEY_EXCLUDED_APPS, components);
    }
}
