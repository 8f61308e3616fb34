/*
 * Shows help and privacy settings: five rows share one click handler, and two checkboxes keep the
 * analytics and crash-report flags in both AppSettings and SharedValues. onViewCreated copies the
 * stored flags into SharedValues, sets the boxes from them and only then attaches listeners;
 * tapping the analytics or crash row toggles its box, so both paths save through the listener. The
 * reset row asks for confirmation before resetting the application, the FAQ row needs a network
 * connection, and the language row saves the chosen locale, broadcasts a reload to this package
 * and recreates the activity. getCurrentLanguage labels the saved locale using the same arrays.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.beta.BaseApplication;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;
import com.welrovan.smart.android.beta.wizard.CustomToast;
import com.welrovan.smart.android.news.FullNewsActivity;

import java.util.Locale;

public class HelpFragment extends BaseSettingFragment implements View.OnClickListener {

    /**
     * Kept as fields so onClick can toggle each box when its row is tapped.
     */
    private CheckBox mCbAnalytics;
    private CheckBox mCbCrash;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_help;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.lin_faq).setOnClickListener(this);
        view.findViewById(R.id.lin_analytics).setOnClickListener(this);
        view.findViewById(R.id.lin_send_report).setOnClickListener(this);
        view.findViewById(R.id.lin_lang).setOnClickListener(this);
        view.findViewById(R.id.lin_reset).setOnClickListener(this);
        
        // Refreshed from storage each time the view is built, because the analytics listener
        // compares against this value to detect an off-to-on change.
        SharedValues.LAUNCHER_SEND_STATS = AppSettings.get().getAnalytics();
        SharedValues.LAUNCHER_SEND_CRASH = AppSettings.get().getCrash();
        
        TextView textView = view.findViewById(R.id.txt_setting_language);
        textView.setText(getCurrentLanguage(requireActivity()));

        mCbAnalytics = view.findViewById(R.id.cb__analytics);
        mCbCrash = view.findViewById(R.id.cb__send_report);
        // Listeners are cleared before setChecked, since setChecked fires any attached listener
        // and would write the value straight back and could raise the restart flag.
        mCbAnalytics.setOnCheckedChangeListener(null);
        mCbCrash.setOnCheckedChangeListener(null);
        mCbAnalytics.setChecked(SharedValues.LAUNCHER_SEND_STATS);
        mCbCrash.setChecked(SharedValues.LAUNCHER_SEND_CRASH);
        mCbAnalytics.setOnCheckedChangeListener((compoundButton, checked) -> {
            // Only turning analytics on raises the restart flag; turning it off just saves the new
            // value. The check reads SharedValues before it is updated two lines down, so that
            // order matters.
            if (!SharedValues.LAUNCHER_SEND_STATS && checked) {
                SharedValues.mShouldRestart = true;
            }
            AppSettings.get().setAnalytics(checked);
            SharedValues.LAUNCHER_SEND_STATS = checked;
        });

        // Crash reporting saves the new value but never raises the restart flag.
        mCbCrash.setOnCheckedChangeListener((compoundButton, checked) -> {
            AppSettings.get().setCrash(checked);
            SharedValues.LAUNCHER_SEND_CRASH = checked;
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.lin_reset) {
            // The fragment may be detached when the click arrives, in which case getActivity
            // returns null and no dialog is shown.
            final Activity host = getActivity();
            if (host == null) {
                return;
            }
            new AlertDialog.Builder(host)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.alert_title_reset)
                    .setMessage(com.welrovan.smart.android.beta.snakegame.R.string.alert_msg_reset)
                    .setPositiveButton(com.welrovan.smart.android.beta.snakegame.R.string.reset_btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The dialog uses the activity captured at click time; resetApp is
                            // called only when the application is a BaseApplication, otherwise
                            // confirming does nothing.
                            final Application application = host.getApplication();
                            if (application instanceof BaseApplication) {
                                ((BaseApplication) application).resetApp(host);
                            }
                        }
                    })
                    .setNegativeButton(com.welrovan.smart.android.beta.snakegame.R.string.reset_btn_no, null)
                    .create()
                    .show();
        } else if (v.getId() == R.id.lin_faq) {
            final Activity context = getActivity();
            if (context == null) {
                return;
            }
            // Without a connection a bottom toast is shown and the page is not opened.
            if (!Tool.isNetworkAvailable(context)) {
                new CustomToast.Builder(context).setMessage(com.welrovan.smart.android.beta.snakegame.R.string.no_internet).setBottom().show();
                return;
            }
            FullNewsActivity.openLink(context, context.getString(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_faq), "https://help.example/launcher-faq/");
        } else if (v.getId() == R.id.lin_analytics) {
            // Tapping the row toggles the box, which fires its listener, so row and box save the
            // same way.
            mCbAnalytics.toggle();
        } else if (v.getId() == R.id.lin_send_report) {
            mCbCrash.toggle();
        } else if (v.getId() == R.id.lin_lang) {
            final Activity context = getActivity();
            if (context == null) {
                return;
            }
            // Index 0 is the system-default entry and is kept when no language is saved, the saved
            // locale equals the device default, or its language code is not in languages_locale.
            // The search leaves index equal to the array length when nothing matches, e.g. three
            // codes and no match gives 3, which fails the check below. R.array.languages and
            // R.array.languages_locale are read by position, so they must stay in the same order.
            int selectIndex = 0;
            Locale locale = LanguageSetting.getLanguage(context.getApplicationContext());
            final String[] localeCodes = context.getResources().getStringArray(R.array.languages_locale);
            if (locale != null && !LanguageSetting.INSTANCE.isSameAsDefaultLocale(locale)) {
                String localeLang = locale.getLanguage();
                int index = 0;
                for (String code: localeCodes)
                {
                    if (code.equals(localeLang)) {
                        break;
                    }
                    index++;
                }
                if (index < localeCodes.length) {
                    selectIndex = index;
                }
            }
            final Context appContext = context.getApplicationContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.title_choose_language)
                    .setSingleChoiceItems(R.array.languages, selectIndex, (dialog, which) -> {
                        // The first entry stands for the system default language
                        if (which == 0) {
                            // The default entry stores only the bare language code of the device
                            // default locale.
                            try {
                                Locale defaultLocale = LanguageSetting.getDefaultLanguage(context.getApplicationContext());
                                LanguageSetting.setLanguage(context, defaultLocale);
                                LockSetting.get().setLocale(defaultLocale.getLanguage());
                            }
                            catch (Exception e) {
                                // If looking up or applying the default fails, the saved language
                                // is cleared instead and the activity is rebuilt without sending
                                // the reload broadcast.
                                LanguageSetting.clear(context);
                                e.printStackTrace();
                                SharedValues.mShouldRestart = true;
                                getActivity().recreate();
                                return;
                            }
                            try {
                                // setPackage limits delivery to receivers in this app's package; a
                                // failure to send is ignored so the restart below still happens.
                                appContext.sendBroadcast(new Intent("com.welrovan.smart.android.beta.lock_action.ACTION_RELOAD_LOCALE").setPackage(appContext.getPackageName()));
                            }
                            catch (Exception ignored)
                            {}
                            SharedValues.mShouldRestart = true;
                            getActivity().recreate();
                            return;
                        }

                        // which comes from the display list and indexes languages_locale directly,
                        // so entry i of one array must match entry i of the other.
                        String language = localeCodes[which];

                        Locale pickedLocale = new Locale(language);
                        LanguageSetting.setLanguage(context, pickedLocale);
                        // Stored as a language tag here, while the default branch above stores the
                        // bare language code.
                        LockSetting.get().setLocale(pickedLocale.toLanguageTag());
                        try {
                            appContext.sendBroadcast(new Intent("com.welrovan.smart.android.beta.lock_action.ACTION_RELOAD_LOCALE").setPackage(appContext.getPackageName()));
                        }
                        catch (Exception ignored)
                        {}
                        dialog.dismiss();
                        SharedValues.mShouldRestart = true;
                        context.recreate();
                    })
                    .setNegativeButton(android.R.string.cancel, null);
            // runOnUiThread runs the block at once when already on the UI thread, as a click
            // handler is.
            context.runOnUiThread(() -> builder.create()
                    .show());
        }
    }

    /**
     * Returns the display name for the saved language, or the literal "System Default" when none
     * is saved or it equals the device default. A code found at position i gives languages[i];
     * when no code matches, index ends at localeCodes.length and is reset to 0 only if that also
     * reaches past the end of languages.
     */
    static String getCurrentLanguage(Activity context) {
        String selectLanguage = "System Default";
        final String[] languages = context.getResources().getStringArray(R.array.languages);
        Locale locale = LanguageSetting.getLanguage(context.getApplicationContext());
        if (locale != null && !LanguageSetting.INSTANCE.isSameAsDefaultLocale(locale)) {
            String localeLang = locale.getLanguage();
            int index = 0;
            final String[] localeCodes = context.getResources().getStringArray(R.array.languages_locale);
            for (String code: localeCodes)
            {
                if (code.equals(localeLang)) {
                    break;
                }
                index++;
            }
            if (index >= languages.length)
                index = 0;
            if (index >= 0) {
                selectLanguage = languages[index];
            }
        }
        return selectLanguage;
    }
}
