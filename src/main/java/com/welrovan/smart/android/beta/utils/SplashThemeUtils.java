package com.welrovan.smart.android.beta.utils;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

/**
 * Window styling of the splash/onboarding screen: content drawn behind transparent status and
 * navigation bars. Holds the styled activity weakly until destroy().
 */
public class SplashThemeUtils {

    private static WeakReference<Activity> current;

    public static void onInit(Activity activity) {
        current = new WeakReference<>(activity);
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    public static void destroy() {
        if (current != null) {
            current.clear();
            current = null;
        }
    }
}
