// Stand-in for the akexorcist Localization library's activity base (library not served here): a
// FragmentActivity that shows itself in the language stored by LanguageSetting, recreates itself
// when that language changed while it was in the background, and lets subclasses force the
// light or dark (night) resources before super.onCreate with updateThemeMode. The base context
// is always a configuration context of its own, so a theme-mode change stays with these
// activities instead of reaching the application's resources.
package com.akexorcist.localizationactivity.ui;

import android.app.ActionBar;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import androidx.fragment.app.FragmentActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;

import java.util.Locale;
import java.util.Objects;

public class LocalizationFragmentActivity extends FragmentActivity {

    /**
     * The stored language this activity was created with; null when none was stored.
     */
    private Locale appliedLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        appliedLocale = LanguageSetting.getLanguage(newBase);
        super.attachBaseContext(withLocale(newBase, appliedLocale));
    }

    static Context withLocale(Context base, Locale locale) {
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        // With no language picked the device's locale stays.
        if (locale != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                configuration.setLocales(new LocaleList(locale));
            } else {
                configuration.setLocale(locale);
            }
        }
        return base.createConfigurationContext(configuration);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another screen may have picked a language while this one was in the background.
        if (!Objects.equals(LanguageSetting.getLanguage(this), appliedLocale)) {
            recreate();
        }
    }

    /**
     * Switches this activity's resources to night (dark) or day (light) mode. Call it before
     * super.onCreate and setTheme, so the theme and views resolve against that mode.
     */
    protected void updateThemeMode(boolean dark) {
        Resources resources = getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        int nightMode = dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) == nightMode) {
            return;
        }
        configuration.uiMode = (configuration.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | nightMode;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * The window's action bar, or null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
