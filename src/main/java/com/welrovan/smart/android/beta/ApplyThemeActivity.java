/*
 * Shows only a centred spinner while the chosen pack is made current and the icon pack is applied
 * in the background. When that finishes, the callback returns to the UI thread, marks first launch
 * done, sends the lock-screen service a reload broadcast limited to this package, and restarts the
 * home task. An empty extra counts as missing, so the queued theme replaces it, and type falls
 * back to "package".
 */
package com.welrovan.smart.android.beta;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.androidx.themepack.CustomIconUtils;

/**
 * Applies a theme or icon pack (extras "package" and "type"; without them the queued theme),
 * then opens the home screen. It also ends a first launch, like the onboarding does.
 */
public class ApplyThemeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        String pack = getIntent().getStringExtra("package");
        String type = getIntent().getStringExtra("type");
        if (pack == null || pack.isEmpty()) {
            pack = ThemeUtils.get().getQueuePackage(this);
        }
        if (type == null || type.isEmpty()) {
            type = "package";
        }
        // The queue is cleared even when the pack came from the intent.
        ThemeUtils.get().clearQueuePackage(this);
        CustomIconUtils.setCurrentPack(getApplicationContext(), pack, type);
        // The callback is a Kotlin function, hence the returned Unit, and view work is moved to
        // the UI thread with runOnUiThread.
        CustomIconUtils.applyIconPackAsync(getApplicationContext(), () -> {
            runOnUiThread(this::open);
            return kotlin.Unit.INSTANCE;
        });
    }

    private void open() {
        SharedValues.setAppFirstLaunch(this, false);
        sendBroadcast(new Intent("com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD")
                .setPackage(getPackageName()));
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setPackage(getPackageName());
        // NEW_TASK with CLEAR_TASK drops whatever was in the home task, so home starts anew with
        // the new pack.
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // When the user already left, home is not started, but finish still runs.
        if (!isFinishing()) {
            startActivity(home);
        }
        finish();
    }
}
