/*
 * Builds and shows the launcher's custom dialogs, and tracks when to ask for a theme rating. Each
 * dialog method puts a layout into a title-less Dialog with a transparent window background. It
 * wires the buttons to dismiss and, for some buttons, to run a callback or open a store page. It
 * shows the dialog on the UI thread only while the activity is neither finishing nor destroyed.
 * getRateThemePackage and showThemeRateDialog share the "UserConfig" preferences: the dialog
 * raises a per-package count and stamps a time, and the getter reads both to decide when the next
 * prompt is due.
 */
package com.welrovan.smart.android.beta.wizard;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.welrovan.smart.android.beta.common.Crash;
import com.welrovan.smart.android.beta.config.HomeUtils;
import com.welrovan.smart.android.beta.dytheme.db.entity.DyThemeEntity;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;

/**
 * Every member is static, and the private constructor keeps the class from being instantiated.
 */
public class DialogUtils {
    /**
     * Resolves an installed package's app icon, preferring high-density drawables, and returns
     * null only when the fallback lookup cannot find the package.
     */
    public static Drawable getIconFromPackageName(String packageName, Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(packageName, 0);
            // A context for the other package is needed because the icon resource ID in its
            // ApplicationInfo only has meaning against that package's own resources.
            Context otherContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
            int iconResId = info.applicationInfo.icon;
            // Asks for the xxxhdpi drawable first and the xxhdpi one second. Any failure in this
            // block, such as an unknown package or a missing resource, falls through to the
            // package-manager lookup below.
            Drawable icon = otherContext.getResources().getDrawableForDensity(iconResId, DisplayMetrics.DENSITY_XXXHIGH);
            if (icon == null) {
                icon = otherContext.getResources().getDrawableForDensity(iconResId, DisplayMetrics.DENSITY_XXHIGH);
            }
            if (icon != null) {
                return icon;
            }
        } catch (Exception e) {
            // fall back to the default icon below
        }
        // loadIcon lets the package manager choose the icon at the device's own density, and a
        // package that is not installed yields null.
        try {
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return appInfo.loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private DialogUtils() {
    }

    /**
     * Runs on the very first launch, when onLoadComplete sees a launch count of 0, and does
     * nothing if the launcher is already the default home. Both buttons call
     * callback.boost("FirstLaunch") after dismissing. Only cancel goes on to request the
     * notification permission, while OK starts home selection with homeActivity as the component.
     */
    public static void showDefaultFirstDialog(LauncherAction.LauncherGestureCallback callback, Class<? extends Activity> homeActivity) {
        Activity activity = callback.activity();
        if (HomeUtils.isDefaultSet(activity)) return;
        Dialog dialog = new Dialog(activity);
        // requestWindowFeature has to come before setContentView, or the window rejects the
        // feature request.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // A transparent window background lets the inflated layout's own background define
            // what is visible, instead of the default dialog frame.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.cling_setdefault_layout, null);
        dialog.setContentView(view);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
            callback.boost("FirstLaunch");
            PermissionUtils.onApplyPostNotificationPermission(activity);
        });

        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            dialog.dismiss();
            HomeUtils.selectHome(activity, homeActivity, new ComponentName(activity, homeActivity));
            callback.boost("FirstLaunch");
        });
        // The check keeps the dialog from attaching to an activity that is going away.
        // runOnUiThread runs the show at once on the main thread, or posts it there from any other
        // thread.
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }


    /**
     * Reminder variant used on later launches. It returns early when the launcher is already
     * default and makes no boost calls. Cancel requests the notification permission, and OK opens
     * home selection.
     */
    public static void showDefaultDialog(Activity activity, Class<? extends Activity> homeActivity) {
        if (HomeUtils.isDefaultSet(activity)) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_setdefault_layout, null);
        dialog.setContentView(view);
        ImageButton cancelBut = view.findViewById(R.id.dialog_cancel);
        cancelBut.setOnClickListener(v -> {
            dialog.dismiss();
            PermissionUtils.onApplyPostNotificationPermission(activity);
        });
        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            dialog.dismiss();
            HomeUtils.selectHome(activity, homeActivity, new ComponentName(activity, homeActivity));
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Offers the app-lock feature. enable runs only on OK and before the dismiss, while cancel
     * just closes the dialog.
     */
    public static void showAppLockDialog(Activity activity, Runnable enable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_applock_feature, null);
        dialog.setContentView(view);
        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });

        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            enable.run();
            dialog.dismiss();
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Follows the same flow as showAppLockDialog and inflates the same layout. onLoadComplete
     * passes the lock-screen settings opener as enable.
     */
    public static void showLockScreenDialog(Activity activity, Runnable enable) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_applock_feature, null);
        dialog.setContentView(view);

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> dialog.dismiss());

        view.findViewById(R.id.dialog_ok).setOnClickListener(v -> {
            enable.run();
            dialog.dismiss();
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Only records when a theme package was applied, under "apply_time_<package>" in UserConfig.
     * It writes nothing for null, for empty and for the launcher's own package.
     */
    public static void launchTheme(Activity activity, String packageName) {
        if (packageName != null && !packageName.isEmpty() && !packageName.equals("com.welrovan.smart.android.beta")) {
            SharedPreferences status = activity.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = status.edit();
            editor.putLong("apply_time_" + packageName, System.currentTimeMillis()).apply();
        }
    }

    /**
     * Returns the icon-pack package to ask a rating for, or null. The pack must be a
     * "com.welrovan.smart" package other than the launcher itself, of type "package", and
     * installed. Enough time must also have passed since its last prompt.
     */
    public static String getRateThemePackage(Activity activity) {
        // LockSetting.init is called with this activity before any get() call below.
        LockSetting.init(activity);
        String packName = LockSetting.get().getIconPack();
        if (packName != null) {
            if (!packName.equals("com.welrovan.smart.android.beta") && packName.startsWith("com.welrovan.smart")) {
                if (!LockSetting.get().getIconPackType().equals("package")) {
                    return null;
                } else if (!Tool.isPackageInstalled(activity, packName)) {
                    return null;
                } else {
                    SharedPreferences status = activity.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
                    // count is how many times the rate dialog has been shown, raised by
                    // showThemeRateDialog, and "time_" holds when it was last shown. Missing keys
                    // read as 0, so a pack that was never prompted has an elapsed time of the
                    // whole epoch and passes any threshold.
                    int count = status.getInt("count" + packName, 0);
                    long oldTime = status.getLong("time_" + packName, 0);
                    long elapsed = System.currentTimeMillis() - oldTime;
                    // The wait grows with count: 0 needs over 10 minutes, 1 to 2 need over 10
                    // hours, 3 to 4 need over 24 hours, and 5 or more need over 48 hours. For
                    // example, count 2 with the last prompt 11 hours ago gives 39,600,000 ms,
                    // which exceeds 36,000,000, so the package is returned.
                    if (count < 1) {
                        if (elapsed > 600000) return packName;
                    } else if (count < 3) {
                        if (elapsed > 36000000) return packName;
                    } else if (count < 5) {
                        if (elapsed > 86400000) return packName;
                    } else {
                        if (elapsed > 48 * 3600000) return packName;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Records the showing and then shows the rate prompt for packageName. If the label lookup
     * throws, for example because the package is gone, it returns before writing anything.
     */
    public static void showThemeRateDialog(Activity activity, String packageName) {
        String appName = null;
        try {
            PackageManager pm = activity.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appName = appInfo.loadLabel(pm).toString();
        } catch (Exception e) {
            return;
        }
        SharedPreferences status = activity.getSharedPreferences("UserConfig", Context.MODE_PRIVATE);
        int count = status.getInt("count" + packageName, 0);
        SharedPreferences.Editor editor = status.edit();
        // The new time and count+1 are stored when the dialog opens, not on a button press. As a
        // result getRateThemePackage backs off even when the user only dismisses the dialog.
        editor.putLong("time_" + packageName, System.currentTimeMillis()).putInt("count" + packageName, count + 1).apply();
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_rate_theme_layout, null);
        dialog.setContentView(view);
        TextView title = view.findViewById(R.id.dialog_theme_name);
        // The message string comes from another module's R class and takes the app label as its
        // format argument.
        title.setText(activity.getString(com.welrovan.smart.android.beta.snakegame.R.string.dialog_rate_theme_message, appName));
        ImageButton cancelBut = view.findViewById(R.id.dialog_cancel);
        // A null icon leaves whatever image the layout already defines.
        Drawable iconDrawable = getIconFromPackageName(packageName, activity);
        if (iconDrawable != null) {
            ((ImageView) view.findViewById(R.id.theme_icon)).setImageDrawable(iconDrawable);
        }
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.dialog_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Reuses the editor and the count read when the dialog opened, so count+5
                // overwrites the count+1 stored above. A pack first prompted at count 0 ends at 5,
                // and getRateThemePackage then waits its longest interval, 48 hours.
                editor.putInt("count" + packageName, count + 5).apply();
                ThemeUtils.openMarketPackage(activity, packageName);
            }
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Resource-ID overload that resolves every ID with getString, so all four must be valid string
     * resources. The null handling of the String overload cannot be reached from here.
     */
    public static void showTwoDialog(Activity activity, int titleID, int subtitle, int positiveID, int negativeID, Runnable onDone) {
        showTwoDialog(activity, activity.getString(titleID), activity.getString(subtitle), activity.getString(positiveID),
                activity.getString(negativeID), onDone);
    }

    /**
     * Two-button confirm dialog. A null title or null button label keeps the layout's text, and a
     * null subtitle hides its view. onDone may be null and runs only after the positive button
     * dismisses the dialog, while negative only dismisses.
     */
    public static void showTwoDialog(Activity activity, String title, String subtitle, String positiveTitle, String negativeTitle,
                               Runnable onDone) {
        Dialog dialog = new Dialog(activity);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_two_button, null);
        dialog.setContentView(view);
        if (title != null)
            ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        if (subtitle != null) {
            ((TextView) view.findViewById(R.id.dialog_subtitle)).setText(subtitle);
        }else {
            view.findViewById(R.id.dialog_subtitle).setVisibility(View.GONE);
        }
        Button cancelBut = view.findViewById(R.id.dialog_negative);
        if (negativeTitle != null) {
            cancelBut.setText(negativeTitle);
        }
        cancelBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button okBut = view.findViewById(R.id.dialog_positive);
        if (positiveTitle != null) {
            okBut.setText(positiveTitle);
        }
        okBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (onDone != null)
                    onDone.run();
            }
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }


    /**
     * Shown only for packages starting with "com.welrovan.smart". themeModel must be non-null,
     * because it is read before the activity check. subTitle is handed to Glide as the promo image
     * source.
     */
    public static void showNewThemeDialog(Activity activity, DyThemeEntity themeModel, String title, String subTitle) {
        if (!themeModel.getPackageName().startsWith("com.welrovan.smart")) return;
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_newtheme_layout, null);
        dialog.setContentView(view);
        ImageView promoImage = view.findViewById(R.id.image_promo);
        // Glide loads the image asynchronously and ties the request to the activity's lifecycle.
        Glide.with(activity).load(subTitle).into(promoImage);


        view.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.dialog_download).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the store page for the entity's package, which is the one checked by the
                // prefix test at the top.
                ThemeUtils.openMarketPackage(activity, themeModel.getPackageName());
                dialog.dismiss();
            }
        });

        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

    /**
     * Sheet of social and share links. Each row logs a screen view tagged "Settings" before
     * handing off to Tool or ThemeUtils. None of the rows dismisses the dialog; only the cancel
     * button does.
     */
    public static void openSocialDialog(FragmentActivity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_social_layout, null);
        dialog.setContentView(view);
        view.findViewById(R.id.lin_fblike).setOnClickListener(v -> {
            Crash.logScreenView(Crash.Screens.FbLike, "Settings", DialogUtils.class);
            // Opens the native app when its package is installed, and otherwise falls back to the
            // browser.
            if (Tool.isPackageInstalled(activity, "com.facebook.katana")) {
                Tool.openFacebookApp(activity);
            } else {
                Tool.openFbInBrowser(activity);
            }
        });
        view.findViewById(R.id.lin_insta).setOnClickListener(v -> {
            Crash.logScreenView(Crash.Screens.InstaFollow, "Settings", DialogUtils.class);
            Tool.openInsta(activity);
        });
        view.findViewById(R.id.lin_yt).setOnClickListener(v -> {
            Crash.logScreenView(Crash.Screens.YtSubscribe, "Settings", DialogUtils.class);
            Tool.openYoutube(activity);
        });
        view.findViewById(R.id.lin_wa).setOnClickListener(v -> {
            Crash.logScreenView(Crash.Screens.WAFollow, "Settings", DialogUtils.class);
            Tool.openWA(activity);
        });
        view.findViewById(R.id.lin_share).setOnClickListener(v -> {
            Crash.logScreenView(Crash.Screens.ShareLink, "Settings", DialogUtils.class);
           ThemeUtils.shareLauncher(activity);
        });

        view.findViewById(R.id.dialog_cancel).setOnClickListener(v -> {
            dialog.dismiss();
        });
        if (!activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(dialog::show);
        }
    }

}
