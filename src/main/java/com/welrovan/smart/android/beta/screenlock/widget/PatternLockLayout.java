/*
 * Hosts a pattern-drawing view and drives either a two-step set-and-confirm flow or an unlock
 * check. Each finished pattern reaches onPatternDetected, which branches on mStage. updateStage
 * sets the message, whether input is enabled and the display mode, and it chains some stages:
 * DrawValid goes on to Confirm, and UnlockWrong goes back to Unlock. Results go to an
 * IOnPatternListener. One shared runnable resets a wrong-pattern display after a delay, and it is
 * cancelled when a new pattern starts or the pattern is cleared.
 */
package com.welrovan.smart.android.beta.screenlock.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.widget.R;

import java.util.ArrayList;
import java.util.List;

public class PatternLockLayout extends FrameLayout implements LockPatternView.OnPatternListener {
    /**
     * Milliseconds that clearPatternRunnable waits before clearing the pattern and returning it to
     * Correct display.
     */
    private static final int CLEAR_PATTERN_DELAY_MILLI = 2000;
    protected TextView mMessageText;
    private Stage mStage = Stage.Draw;
    /**
     * Copy of the first accepted pattern in the set flow, which the confirmation draw is compared
     * against; it stays null until a Draw or DrawTooShort stage accepts a pattern.
     */
    private List<LockPatternView.Cell> mPattern;
    private int mMinPatternSize;
    protected LockPatternView mPatternView;
    private IOnPatternListener listener;
    /**
     * Expected hash string for unlocking; when it is null, isPatternCorrect falls back to a stored
     * recovery pattern.
     */
    private String unlockPattern;
    /**
     * Passed to every settings lookup, and in isPatternCorrect it chooses between the AppSettings
     * and LockSetting recovery patterns.
     */
    private boolean forHidden = false;
    /**
     * Posted on mPatternView, so removeCallbacks on that same view is what cancels it.
     */
    private final Runnable clearPatternRunnable = new Runnable() {
        @Override
        public void run() {
            mPatternView.clearPattern();
            mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
        }
    };

    public PatternLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PatternLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PatternLockLayout(Context context) {
        super(context);
        init();
    }

    public void hideForget() {
        findViewById(R.id.btn_forgot_pattern).setVisibility(View.GONE);
    }

    public void setForHidden(boolean flag) {
        forHidden = flag;
    }

    private void init() {
        // The layout is inflated without being attached and then added here; it must exist before
        // initView looks up its children.
        addView(LayoutInflater.from(getContext()).inflate(R.layout.layout_patternlock, this, false));
        initView(Stage.Draw);
    }

    public void initView(Stage stage) {
        // Minimum cell count; the DrawTooShort message formats this value into its text.
        mMinPatternSize = 4;
        mMessageText = findViewById(R.id.pattern_lock_title);
        mPatternView = findViewById(R.id.pattern_view);
        // The updateStage call at the end of this method replaces this text with the stage's own
        // message.
        mMessageText.setText(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_pattern_to_unlock);
        // Stealth mode applies only when unlocking, so patterns drawn during setup stay visible.
        if (stage == Stage.Unlock) {
            mPatternView.setInStealthMode(LockSetting.get().isPatternHidden(forHidden));
        } else {
            mPatternView.setInStealthMode(false);
        }
        // Settings are not read in the layout editor preview.
        if (!isInEditMode()) {
            mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled(forHidden));
        }
        mPatternView.setOnPatternListener(this);
        updateStage(stage);
    }

    /**
     * Reads the theme from ThemeSettings; the overload below takes the theme as an argument and
     * reads flags through LockSetting.getLock() instead.
     */
    public void loadTheme() {
        mPatternView.setTactileFeedbackEnabled(LockSetting.get().isVibrationEnabled(forHidden));
        mPatternView.setInStealthMode(LockSetting.get().isPatternHidden(forHidden));
        LockInterface lock = ThemeSettings.get(getContext()).getLockPack();
        if (lock != null) {
            mPatternView.loadTheme(lock);
            int titleColor = lock.getColor("pattern_title", Color.WHITE);
            mMessageText.setTextColor(titleColor);
        }
    }
    private Button btnForgot;
    /**
     * Does nothing until loadTheme(LockInterface) has looked up the button, and it needs API level
     * 22 or higher.
     */
    public void enableForgot() {
        if (btnForgot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            btnForgot.setVisibility(View.VISIBLE);
    }

    public void loadTheme(LockInterface lock) {
        // The button is looked up and given its click handler once, so later calls do not stack
        // handlers.
        if (btnForgot == null) {
            btnForgot = findViewById(R.id.btn_forgot_pattern);
            btnForgot.setOnClickListener(view -> {
                if(listener != null)
                    listener.onForgotPattern();
            });
        }
        mPatternView.setInStealthMode(LockSetting.getLock().isPatternHidden(forHidden));
        mPatternView.setInStealthMode(LockSetting.getLock().isPatternHidden(forHidden));
        mPatternView.setTactileFeedbackEnabled(LockSetting.getLock().isVibrationEnabled(forHidden));
        mPatternView.setInStealthMode(LockSetting.getLock().isPatternHidden(forHidden));
        // A null theme leaves the view styling and the title colour unchanged; a theme without a
        // pattern_title colour gives white.
        if (lock != null) {
            mPatternView.loadTheme(lock);
            int titleColor = lock.getColor("pattern_title", Color.WHITE);
            mMessageText.setTextColor(titleColor);
        }
    }

    protected void removeClearPatternRunnable() {
        mPatternView.removeCallbacks(clearPatternRunnable);
    }

    protected void postClearPatternRunnable() {
        // Removing first keeps at most one clear pending and restarts the full delay.
        removeClearPatternRunnable();
        mPatternView.postDelayed(clearPatternRunnable, CLEAR_PATTERN_DELAY_MILLI);
    }

    @Override
    public void onPatternStart() {
        // Cancels a pending clear so it cannot wipe a pattern the user is drawing now.
        removeClearPatternRunnable();
        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Correct);
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {

    }

    public void setCorrectPattern(String pattern) {
        unlockPattern = pattern;
    }

    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        switch (mStage) {
            case Draw:
            case DrawTooShort:
                // For example, 3 cells is below 4 and gives DrawTooShort; 5 cells are copied and
                // give DrawValid, which updateStage moves straight on to Confirm.
                if (pattern.size() < mMinPatternSize) {
                    updateStage(Stage.DrawTooShort);
                } else {
                    mPattern = new ArrayList<>(pattern);
                    updateStage(Stage.DrawValid);
                }
                break;
            case Confirm:
            case ConfirmWrong:
                // List equality compares the cells in order, so the same cells drawn in a
                // different order count as wrong.
                if (pattern.equals(mPattern)) {
                    updateStage(Stage.ConfirmCorrect);
                } else {
                    updateStage(Stage.ConfirmWrong);
                }
                break;
            // A wrong unlock shows the retry message and Wrong display, and it schedules a clear;
            // the stage goes through UnlockWrong and back to Unlock.
            case Unlock:
                    if (isPatternCorrect(pattern)) {
                        onSuccess(pattern);
                    } else {
                        mMessageText.setText(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again);
                        mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                        postClearPatternRunnable();
                        updateStage(Stage.UnlockWrong);
                        // Only attempts of at least mMinPatternSize cells are reported as wrong,
                        // so a short draw shows the retry message without notifying the listener.
                        if(pattern.size() >= mMinPatternSize){
                            if(listener != null)
                                listener.onPatternWrong(Stage.Unlock);
                        }
                    }
                break;
        }
    }

    public void onPatternCleared() {
        removeClearPatternRunnable();
    }

    protected boolean isStealthModeEnabled() {
        return false;
    }

    protected boolean isPatternCorrect(List<LockPatternView.Cell> pattern) {
        // The drawn pattern is hashed and compared as a string, never cell by cell.
        String patternSha1 = LockPatternUtils.patternToSha1(pattern);
        if (unlockPattern != null)
            return patternSha1.equals(unlockPattern);
        else {
            // If the chosen stored recovery pattern is null, String.equals returns false and the
            // unlock fails.
            if (forHidden)
                return patternSha1.equals(AppSettings.get().getRecoveryPattern());
            else
                return patternSha1.equals(LockSetting.get().getRecoveryPattern());
        }
    }

    protected void onCancel() {

    }

    protected void onForgotPassword() {

    }

    /**
     * Reports the current stage, which is Unlock when called from onPatternDetected.
     */
    protected void onSuccess(List<LockPatternView.Cell> pattern) {
        if(listener != null)
            listener.onPatternSuccess(mStage, pattern);
    }
    protected void onWrongPattern(){
        if(listener != null)
            listener.onPatternWrong(mStage);
    }

    public void setMessage(final String msg) {
        mMessageText.setText(msg);
    }

    public void updateStage(Stage stage) {
        mStage = stage;
        // Only DrawTooShort's message takes a format argument, here the minimum count, for example
        // 4.
        if (mStage == Stage.DrawTooShort) {
            mMessageText.setText(getContext().getString(mStage.messageId, mMinPatternSize));
        } else {
            mMessageText.setText(mStage.messageId);
        }
        // Each stage's patternEnabled flag decides whether the view accepts drawing.
        mPatternView.setInputEnabled(mStage.patternEnabled);
        switch (mStage) {
            case Draw:
                mPatternView.clearPattern();
                break;
            case DrawTooShort:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                break;
            case Confirm:
                mPatternView.clearPattern();
                break;
            case ConfirmWrong:
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                postClearPatternRunnable();
                if(listener != null)
                    listener.onPatternWrong(mStage);
                // mStage is set directly instead of through updateStage, so the ConfirmWrong
                // message and display stay on screen while the next draw is handled as a fresh
                // Draw, which overwrites mPattern.
                mStage = Stage.Draw;
                break;
            case DrawValid:
                // This recursive call replaces mStage and the message, so DrawValid's text never
                // stays on screen.
                updateStage(Stage.Confirm);
                break;
            case ConfirmCorrect:
                // The listener receives the ConfirmCorrect stage together with the copy saved in
                // the Draw stage.
                if(listener != null)
                    listener.onPatternSuccess(mStage, mPattern);
                break;
            case UnlockWrong:
                // Going back to Unlock turns input on again; Wrong display and the clear are
                // applied after that, because the Unlock case changes neither.
                updateStage(Stage.Unlock);
                postClearPatternRunnable();
                mPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
                break;
        }
    }

    /**
     * Sets the listener and the expected hash together; a null pattern makes unlocking use the
     * stored recovery pattern.
     */
    public void setIOnPatternListener(String pattern, IOnPatternListener listener) {
        this.listener = listener;
        this.unlockPattern = pattern;
    }

    public void setViewPager(ViewPager viewPager){
        mPatternView.setViewPager(viewPager);
    }

    public void setEnable(boolean enabled) {
        mPatternView.setInputEnabled(enabled);
    }

    /**
     * Each stage pairs a message string resource with whether drawing is allowed while the stage
     * is active.
     */
    public enum Stage {
        Draw(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_an_unlock_pattern, true),
        DrawTooShort(com.welrovan.smart.android.beta.snakegame.R.string.apmsg_connect_4_dots, true),
        DrawValid(com.welrovan.smart.android.beta.snakegame.R.string.lock_pattern_recorded, false),
        Confirm(com.welrovan.smart.android.beta.snakegame.R.string.lock_redraw_pattern_to_confirm, true),
        ConfirmWrong(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again, true),
        ConfirmCorrect(com.welrovan.smart.android.beta.snakegame.R.string.lock_your_new_unlock_pattern, false),
        Unlock(com.welrovan.smart.android.beta.snakegame.R.string.lock_draw_pattern_to_unlock, true),
        UnlockWrong(com.welrovan.smart.android.beta.snakegame.R.string.msg_try_again, false),
        Wait(com.welrovan.smart.android.beta.snakegame.R.string.wait_sec, false);

        public final int messageId;
        public final boolean patternEnabled;

        Stage(int messageId, boolean patternEnabled) {
            this.messageId = messageId;
            this.patternEnabled = patternEnabled;
        }
    }

    /**
     * Callbacks for the forgot button, a correct pattern (with its stage and cells) and a wrong
     * pattern.
     */
    public interface IOnPatternListener {
        void onForgotPattern();
        void onPatternSuccess(Stage stage, List<LockPatternView.Cell> pattern);
        void onPatternWrong(Stage stage);
    }
}
