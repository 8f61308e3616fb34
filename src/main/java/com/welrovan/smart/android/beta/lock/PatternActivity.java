package com.welrovan.smart.android.beta.lock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;

import java.util.List;

/**
 * Creates, verifies or changes a pattern. The "hide" extra picks the app-lock / hidden-apps
 * pattern (AppSettings) instead of the lock screen's (LockSetting).
 * <ul>
 * <li>No pattern stored, or "create_only": draw and confirm a new one, which is stored.</li>
 * <li>"verify_n_create": verify the stored one, then draw a new one.</li>
 * <li>Otherwise: verify the stored one.</li>
 * </ul>
 * RESULT_OK when done; RESULT_CANCELED on back.
 */
public class PatternActivity extends LocalizationFragmentActivity {

    private PatternLockLayout mPatternLayout;
    private boolean isForHidden = false;
    private boolean createNew = false;

    /**
     * Like PasscodeActivity.getIntent: the "hide" extra is left out for the lock screen's
     * pattern, since receivers test it with hasExtra.
     */
    public static Intent getIntent(Activity context, boolean forHidden) {
        if (forHidden) {
            return new Intent(context, PatternActivity.class).putExtra("hide", true);
        } else {
            return new Intent(context, PatternActivity.class);
        }
    }

    private final PatternLockLayout.IOnPatternListener mListener = new PatternLockLayout.IOnPatternListener() {
        @Override
        public void onForgotPattern() {
        }

        @Override
        public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> pattern) {
            if (stage == PatternLockLayout.Stage.ConfirmCorrect) {
                // A new pattern was drawn twice alike: only its SHA-1 is kept.
                String sha1 = LockPatternUtils.patternToSha1(pattern);
                if (isForHidden) {
                    AppSettings.get().setRecoveryPattern(sha1);
                } else {
                    LockSetting.get().setRecoveryPattern(sha1);
                }
                setResult(Activity.RESULT_OK);
                finish();
            } else if (createNew) {
                // Verified: now the new pattern.
                createNew = false;
                startCreate();
            } else {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }

        @Override
        public void onPatternWrong(PatternLockLayout.Stage stage) {
            doVibration(100);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.init(getApplicationContext());
        LockSetting.init(getApplicationContext());
        setContentView(com.welrovan.smart.android.beta.widget.R.layout.activity_pattern);
        mPatternLayout = findViewById(com.welrovan.smart.android.beta.widget.R.id.pattern_layout);
        isForHidden = getIntent().hasExtra("hide");
        mPatternLayout.setForHidden(isForHidden);
        mPatternLayout.setIOnPatternListener(null, mListener);
        mPatternLayout.hideForget();

        String stored = isForHidden ? AppSettings.get().getRecoveryPattern() : LockSetting.get().getRecoveryPattern();
        if (getIntent().getBooleanExtra("create_only", false) || stored == null || stored.isEmpty()) {
            startCreate();
        } else {
            createNew = getIntent().getBooleanExtra("verify_n_create", false);
            mPatternLayout.initView(PatternLockLayout.Stage.Unlock);
            setTitle(createNew ? com.welrovan.smart.android.beta.snakegame.R.string.pattern_title_change
                    : com.welrovan.smart.android.beta.snakegame.R.string.pattern_title_verify);
        }
    }

    private void startCreate() {
        mPatternLayout.initView(PatternLockLayout.Stage.Draw);
        setTitle(com.welrovan.smart.android.beta.snakegame.R.string.pattern_title_create);
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    private void doVibration(long duration) {
        if (!LockSetting.get().isVibrationEnabled(isForHidden)) {
            return;
        }
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null || !vibrator.hasVibrator()) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(duration);
        }
    }
}
