/*
 * A FrameLayout that shows a passcode pad with up to six indicator dots and runs a create, confirm
 * and verify flow over it. init(mode, ...) picks the digit count and stored passcode, then
 * installs a pad listener that gets the current input string on each key. When the string reaches
 * the digit count, the listener acts on it: in create it keeps the entry and slides to confirm, in
 * confirm it saves a matching entry through AppSettings or LockSetting (chosen by isForHidden),
 * and in verify it compares the entry with the stored passcode. Outcomes go to the
 * IPasscodeListener. While the slide and shake animations run, the shared enable flag blocks the
 * pad buttons.
 */
package com.welrovan.smart.android.beta.screenlock.widget;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.welrovan.smart.android.beta.screenlock.locker.AnimListenerAdapter;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.widget.R;

public class PasscodeLockLayout extends FrameLayout {
    /**
     * Dot views in display order. init makes the first count of them visible, so at most six dots
     * can show.
     */
    private static final int[] padDotIds = {R.id.passcode_dot1, R.id.passcode_dot2,
            R.id.passcode_dot3, R.id.passcode_dot4, R.id.passcode_dot5, R.id.passcode_dot6,};
    private PasscodeLayout mPadLayout;
    /**
     * The first entry typed in create mode, kept until the confirm entry is compared with it.
     */
    private String savedPassword = "";
    private MODE myMode = MODE.MODE_VERIFY;
    /**
     * Cleared while slide and shake animations run and set again when they finish. isButtonEnable
     * reads it, so the pad ignores keys in between.
     */
    private boolean enable = true;
    private IPasscodeListener mListener;
    private boolean isForHidden;
    /**
     * Stays null until loadForgot is called, and hideForget nulls it again, so enableForgot has no
     * effect in those states.
     */
    private Button btnForgot;

    public PasscodeLockLayout(Context context) {
        super(context);
        init();
    }

    public PasscodeLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PasscodeLockLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public PasscodeLockLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    private void init() {
        // The view is inflated without attaching it, so its FrameLayout layout params exist and
        // can get bottom gravity before addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_passcodelock, this, false);
        ((LayoutParams) view.getLayoutParams()).gravity = Gravity.BOTTOM;
        addView(view);
        mPadLayout = findViewById(R.id.passcode_layout);
        LayoutParams params = (LayoutParams) mPadLayout.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The pad is a square sized to the shorter screen side less two 30 dp margins, with 240 dp
        // as the floor. For a 1080 x 1920 screen where dp2px gives 60 and 480, the side is
        // max(1080 - 120, 480) = 960 px.
        params.height = params.width = Math.max(Math.min(metrics.widthPixels, metrics.heightPixels) - 2 * Tool.dp2px(30, metrics), Tool.dp2px(240, metrics));
        mPadLayout.setLayoutParams(params);
        mPadLayout.requestLayout();
    }

    public void setForHidden(boolean forHidden) {
        isForHidden = forHidden;
    }

    public void hideForget() {
        findViewById(R.id.btn_forgot).setVisibility(View.GONE);
        btnForgot = null;
    }

    public MODE getMode() {
        return myMode;
    }

    /**
     * Sets both the local flag and the pad's enabled state. setEnabled below only forwards to the
     * pad.
     */
    public void setEnable(boolean enable) {
        this.enable = enable;
        mPadLayout.setEnabled(enable);
    }

    public void init(final MODE mode) {
        // The digit count comes from AppSettings in hidden mode and from LockSetting otherwise.
        init(mode, isForHidden ? AppSettings.get(getContext()).getRecoveryPasscodeDigit() : LockSetting.get().getRecoveryPasscodeDigit());
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPadLayout.setEnabled(enabled);
    }

    public void loadForgot() {
        btnForgot = findViewById(R.id.btn_forgot);
    }

    public void enableForgot() {
        // Shown only on API 22 or later and only after loadForgot. The click goes straight to
        // mListener, so a listener must be set by then.
        if (btnForgot != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            btnForgot.setVisibility(View.VISIBLE);
            btnForgot.setOnClickListener(v -> mListener.onForgotMode());
        }
    }

    public void init(final MODE mode, final int digitCount) {
        init(mode, digitCount, isForHidden ? AppSettings.get().getRecoveryPasscode() : LockSetting.get().getRecoveryPasscode());
    }

    public void init(final MODE mode, final int digitCount, final String currentPassword) {
        // The title changes only if the mode actually changes.
        setNewMode(mode);
        // When no passcode is stored there is nothing to verify against, so any mode other than
        // create becomes create.
        if (currentPassword.isEmpty() && mode != MODE.MODE_CREATE) {
            setNewMode(MODE.MODE_CREATE);
        }
        // At least four digits: a digitCount of 0 or 3 gives 4, and 6 stays 6.
        int count = Math.max(digitCount, 4);
        for (int i = 0; i < padDotIds.length; i++) {
            if (i >= count)
                findViewById(padDotIds[i]).setVisibility(GONE);
            else
                findViewById(padDotIds[i]).setVisibility(VISIBLE);
        }
        // Each init call replaces the pad listener. count and currentPassword are captured here,
        // so a passcode saved later is not used for verifying until init runs again.
        mPadLayout.setPadButtonListener(new PasscodeLayout.IOnPadButtonClickListener() {

            @Override
            public void onPadInput(String str) {
                // With no listener set, input is dropped entirely, and the dots do not update
                // either.
                if (mListener == null) return;

                onDotInput(str.length());
                // If input length reached
                if (count == str.length()) {
                    // A full create entry slides the dots left and back, keeping keys disabled for
                    // about 800 ms. A confirm mismatch re-enters create mode, and its error title
                    // lasts only until that slide finishes and restores the mode title.
                    if (myMode == MODE.MODE_CREATE) {
                        savedPassword = str;
                        setNewMode(MODE.MODE_CONFIRM);
                        animateToLeft();
                    } else if (myMode == MODE.MODE_CONFIRM) {
                        // Make sure input is the same
                        if (savedPassword.equals(str)) {

                            // Save/Create password
                            if (isForHidden)
                                AppSettings.get().setRecoveryPasscode(str, count);
                            else
                                LockSetting.get().setRecoveryPasscode(str, count);

                            // Reached after the passcode and its digit count are saved; the mode
                            // reported is MODE_CONFIRM.
                            mListener.onPasscodeSuccess(myMode);
                        } else {
                            // Reset
                            switchToCreateMode(count);
                            ((TextView) findViewById(R.id.passcode_lock_title)).setText(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_confirm_wrong);
                        }
                    } else if (myMode == MODE.MODE_VERIFY) {
                        // With an empty stored passcode, a full entry in verify mode does nothing
                        // and the dots stay filled.
                        if (currentPassword.isEmpty()) {
                            return;
                        }
                        if (currentPassword.equals(str)) {
                            // A correct entry fires a dot event for the last digit before success.
                            // A wrong one fires only onPasscodeWrong.
                            mListener.onPasscodeDot(myMode);
                            mListener.onPasscodeSuccess(myMode);
                        } else {
                            ((TextView) findViewById(R.id.passcode_lock_title)).setText(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_verify_wrong);
                            // The shake then blocks keys for 800 ms before restoring the title and
                            // clearing the pad and dots.
                            mListener.onPasscodeWrong(myMode);
                            // If password is wrong, shake the dots
                            shake();
                        }
                    }
                } else if (str.length() > 0) {
                    // Each partial entry fires one dot event; an empty string fires none.
                    mListener.onPasscodeDot(myMode);
                }
            }

            @Override
            public void onCancel() {
                // Cancelling clears every dot.
                onDotInput(0);
                if (mListener != null) mListener.onPasscodeCancel();
            }

            @Override
            public int getMaxInputLimit() {
                // The pad accepts no more characters than the digit count.
                return count;
            }

            @Override
            public boolean isButtonEnable() {
                // MODE_WAIT always disables the keys, whatever the enable flag says.
                return enable && myMode != MODE.MODE_WAIT;
            }
        });
    }

    /**
     * Calling it with the current mode leaves the title alone, so text set through setMessage
     * survives.
     */
    public void setNewMode(MODE mode) {
        if (myMode != mode) {
            myMode = mode;
            if (findViewById(R.id.passcode_lock_title) != null) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(mode.textId);
            }
        }
    }

    /**
     * Clears the dots, then slides the dot row in from one parent width to the right over 400 ms.
     * At the end it restores the mode title, resets the pad and re-enables keys.
     */
    private void animateFromRight() {
        onDotInput(0);
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                mPadLayout.reset(false);
                enable = true;
            }
        });
        // Drops any running animation on the dot row before starting this one.
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(animation);
    }

    /**
     * Disables keys and slides the dot row one parent width to the left, then chains
     * animateFromRight, so the whole transition takes 800 ms.
     */
    private void animateToLeft() {
        enable = false;
        Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, -1f, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(400);
        animation.setAnimationListener(new AnimListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                animateFromRight();
            }
        });
        findViewById(R.id.passcode_dot_parent).clearAnimation();
        findViewById(R.id.passcode_dot_parent).startAnimation(animation);
    }

    /**
     * Moves the dot row sideways through damped pixel offsets over 800 ms with keys disabled.
     */
    private void shake() {
        enable = false;
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.passcode_dot_parent), "translationX",
                0, 30, -28, 25, -25, 15, -15, 6, -6, 0).setDuration(800);
        animator.addListener(
                new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                        mPadLayout.reset(false);
                        onDotInput(0);
                        enable = true;
                    }

                    // Cancel runs the same cleanup as end, so a cancelled shake still re-enables
                    // the keys.
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        ((TextView) findViewById(R.id.passcode_lock_title)).setText(myMode.textId);
                        mPadLayout.reset(false);
                        onDotInput(0);
                        enable = true;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
        animator.start();
    }

    // Toggle dots view
    private void onDotInput(int length) {
        for (int i = 0; i < padDotIds.length; ++i) {
            final View dot = findViewById(padDotIds[i]);
            if (!dot.isSelected() && i < length) {
                dot.setSelected(true);
                return;
            } else if (dot.isSelected() && i >= length) {
                dot.setSelected(false);
                dot.clearAnimation();
            }
        }
    }

    public void setListener(IPasscodeListener listener) {
        this.mListener = listener;
    }

    /**
     * Pauses the pad and clears the dots; used when the view is hidden.
     */
    private void close() {
        mPadLayout.pause();
        onDotInput(0);
    }

    /**
     * Takes the digit count from settings, re-inits in create mode, resets the pad and slides the
     * dots.
     */
    public void switchToCreateMode() {
        init(MODE.MODE_CREATE);
        mPadLayout.reset(false);
        animateToLeft();
    }

    /**
     * Same as the other overload but with the given digit count; the confirm-mismatch path uses it
     * to keep the count.
     */
    public void switchToCreateMode(int digitCount) {
        init(MODE.MODE_CREATE, digitCount);
        mPadLayout.reset(false);
        animateToLeft();
    }

    /**
     * Applies a theme: pad keys, title color and dot drawables. A null theme changes nothing.
     */
    public void reloadLock(boolean randomKeys, LockInterface lockInterface) {
        if (lockInterface == null) return;
        mPadLayout.reLoad(randomKeys, lockInterface);
        ((TextView) findViewById(R.id.passcode_lock_title)).setTextColor(lockInterface.getColor("passcode_title", Color.WHITE));

        Drawable drawableNormal = lockInterface.loadDrawable("indicator_normal");
        Drawable drawableSelected = lockInterface.loadDrawable("indicator_selected");

        // If either themed dot image is missing, both are built as ovals. The normal one is inset
        // 4 dp with a default color of zero alpha, and the selected one is inset 2 dp, opaque
        // white by default.
        if (drawableNormal == null || drawableSelected == null) {

            int normalColor = lockInterface.getColor("indicator_normal", 0x00dfdfdf),
                    selectedColor = lockInterface.getColor("indicator_selected", 0xffffffff);

            ShapeDrawable normal = new ShapeDrawable(new OvalShape());
            Paint normalPaint = normal.getPaint();
            normalPaint.setColor(normalColor);
            drawableNormal = new LayerDrawable(new Drawable[]{normal});
            int dp4 = Tool.dp2px(4, getContext());
            ((LayerDrawable) drawableNormal).setLayerInset(0, dp4, dp4, dp4, dp4);

            ShapeDrawable selected = new ShapeDrawable(new OvalShape());
            Paint selectedPaint = selected.getPaint();
            selectedPaint.setColor(selectedColor);
            int dp2 = Tool.dp2px(2, getContext());
            drawableSelected = new LayerDrawable(new Drawable[]{selected});
            ((LayerDrawable) drawableSelected).setLayerInset(0, dp2, dp2, dp2, dp2);
        }
        for (int i = 0; i < padDotIds.length; i++) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            // The selected state must be added before the empty state set, because the empty set
            // matches every state and would win if listed first.
            stateListDrawable.addState(new int[]{android.R.attr.state_selected}, drawableSelected.mutate());
            stateListDrawable.addState(new int[]{}, drawableNormal.mutate());
            ImageView view = findViewById(padDotIds[i]);
            view.setImageDrawable(stateListDrawable);
            view.refreshDrawableState();
            // Dots start unselected to match an empty entry.
            view.setSelected(false);
        }
    }

    /**
     * The text stays until a mode change or an animation end restores the mode title.
     */
    public void setMessage(final String message) {
        ((TextView) findViewById(R.id.passcode_lock_title)).setText(message);
    }

    /**
     * Showing the view resumes the pad; any other visibility pauses it and clears the dots.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mPadLayout.resume();
        } else {
            close();
        }
    }

    /**
     * Callbacks for pad outcomes; onPasscodeDot fires for each partial entry and once before a
     * verify success.
     */
    public interface IPasscodeListener {

        void onPasscodeSuccess(MODE mode);

        void onPasscodeWrong(MODE mode);

        void onPasscodeDot(MODE mode);

        void onPasscodeCancel();

        void onForgotMode();
    }

    /**
     * Each mode carries the string resource shown as the title while it is active.
     */
    public enum MODE {
        MODE_CREATE(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create),
        MODE_CONFIRM(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_confirm),
        MODE_VERIFY(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_verify),
        MODE_WAIT(com.welrovan.smart.android.beta.snakegame.R.string.wait_sec);

        final int textId;

        MODE(int textId) {
            this.textId = textId;
        }
    }
}
