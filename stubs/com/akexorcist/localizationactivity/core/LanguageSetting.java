// Stand-in for the akexorcist Localization library's LanguageSetting (library not served here):
// keeps the language the user picked in SharedPreferences. Java callers use both the static
// methods and LanguageSetting.INSTANCE.
package com.akexorcist.localizationactivity.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public final class LanguageSetting {

    public static final LanguageSetting INSTANCE = new LanguageSetting();

    private static final String PREFERENCE_NAME = "localization_language";
    private static final String KEY_LANGUAGE = "language";

    private LanguageSetting() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The device's own locale, as set in the system settings.
     */
    public static Locale getDefaultLanguage(Context context) {
        return systemLocale();
    }

    private static Locale systemLocale() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return configuration.getLocales().get(0);
        }
        return configuration.locale;
    }

    /**
     * The stored language, or null when none was picked.
     */
    public static Locale getLanguage(Context context) {
        String tag = preferences(context).getString(KEY_LANGUAGE, null);
        return tag == null ? null : Locale.forLanguageTag(tag);
    }

    public static void setLanguage(Context context, Locale locale) {
        preferences(context).edit().putString(KEY_LANGUAGE, locale.toLanguageTag()).apply();
    }

    /**
     * Forgets the stored language, so the device's locale applies again.
     */
    public static void clear(Context context) {
        preferences(context).edit().remove(KEY_LANGUAGE).apply();
    }

    public boolean isSameAsDefaultLocale(Locale locale) {
        return locale.equals(systemLocale());
    }
}
