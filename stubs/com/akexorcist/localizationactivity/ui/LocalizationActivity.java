// Stand-in for the akexorcist Localization library's AppCompat activity base (library not served
// here): an AppCompatActivity that, like LocalizationFragmentActivity, shows itself in the language
// stored by LanguageSetting and recreates itself when that language changed while it was in the
// background.
package com.akexorcist.localizationactivity.ui;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.akexorcist.localizationactivity.core.LanguageSetting;

import java.util.Locale;
import java.util.Objects;

public class LocalizationActivity extends AppCompatActivity {

    /**
     * The stored language this activity was created with; null when none was stored.
     */
    private Locale appliedLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        appliedLocale = LanguageSetting.getLanguage(newBase);
        super.attachBaseContext(LocalizationFragmentActivity.withLocale(newBase, appliedLocale));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!Objects.equals(LanguageSetting.getLanguage(this), appliedLocale)) {
            recreate();
        }
    }
}
