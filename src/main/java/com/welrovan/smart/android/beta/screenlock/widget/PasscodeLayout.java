/*
 * Turns presses on a twelve-key grid into a growing digit string and hands it to a listener. Digit
 * and Delete presses send the full input through onPadInput, while Cancel clears it and calls
 * onCancel; the listener decides when the code is complete. The host calls reLoad for theme
 * colours and the random layout, reset or pause to clear the input, and resume after pause.
 * onMeasure and onLayout size the keys as centred squares in a four-by-three grid.
 */
package com.welrovan.smart.android.beta.screenlock.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrovan.smart.android.beta.theme.LockInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The passcode keypad: digits 1-9 and 0 in a 4x3 grid with Cancel and Delete on the bottom row.
 * Every key press reports the whole input so far; the listener decides when it is complete.
 */
public class PasscodeLayout extends ViewGroup {
    private static final int COLUMNS = 3, ROWS = 4;

    /**
     * Every press is ignored until a listener is set; getMaxInputLimit and isButtonEnable are
     * asked afresh on each press.
     */
    public interface IOnPadButtonClickListener {
        void onPadInput(String str);

        void onCancel();

        int getMaxInputLimit();

        boolean isButtonEnable();
    }

    private final List<TextView> digitKeys = new ArrayList<>();
    private final TextView cancelKey;
    private final TextView deleteKey;
    private final StringBuilder input = new StringBuilder();
    private IOnPadButtonClickListener listener;
    private boolean paused = false;
    private boolean random = false;
    private int textColor = Color.WHITE;
    private Drawable keyBackground;

    public PasscodeLayout(Context context) {
        this(context, null);
    }

    public PasscodeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        for (int i = 0; i < 10; i++) {
            // (i + 1) % 10 labels the keys 1 to 9, then 0. The handler reads the label at press
            // time, so a shuffle changes what a key sends without new listeners.
            TextView key = makeKey(String.valueOf((i + 1) % 10));
            key.setOnClickListener(v -> onDigit(((TextView) v).getText().toString()));
            digitKeys.add(key);
        }
        cancelKey = makeKey("Cancel");
        cancelKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        cancelKey.setBackground(null);
        cancelKey.setOnClickListener(v -> {
            if (listener == null || !listener.isButtonEnable() || paused) return;
            input.setLength(0);
            listener.onCancel();
        });
        deleteKey = makeKey("Delete");
        deleteKey.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        deleteKey.setBackground(null);
        deleteKey.setOnClickListener(v -> {
            // Delete on empty input sends nothing; otherwise "123" becomes "12" and is reported.
            if (listener == null || !listener.isButtonEnable() || paused || input.length() == 0) return;
            input.setLength(input.length() - 1);
            listener.onPadInput(input.toString());
        });
        placeKeys();
    }

    private TextView makeKey(String text) {
        TextView key = new TextView(getContext());
        key.setText(text);
        key.setGravity(Gravity.CENTER);
        key.setTextSize(TypedValue.COMPLEX_UNIT_SP, 28);
        key.setTextColor(textColor);
        key.setBackground(newKeyBackground());
        key.setClickable(true);
        return key;
    }

    private Drawable newKeyBackground() {
        // A copy per key, mutated, keeps one key's state from reaching the others; without a
        // constant state every key gets the same drawable object.
        if (keyBackground != null) {
            Drawable.ConstantState state = keyBackground.getConstantState();
            return state != null ? state.newDrawable().mutate() : keyBackground;
        }
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(0x33FFFFFF);
        // The ring is one density pixel wide, rounded: density 2.625 gives a 3 px ring in the text
        // colour current at that moment.
        circle.setStroke(Math.round(getResources().getDisplayMetrics().density), textColor);
        return circle;
    }

    private void onDigit(String digit) {
        if (listener == null || paused || !isEnabled() || !listener.isButtonEnable()) return;
        // With a limit of 4 and input "1234", a fifth digit is dropped without a callback; a limit
        // of 0 blocks all digits.
        if (input.length() >= listener.getMaxInputLimit()) return;
        input.append(digit);
        listener.onPadInput(input.toString());
    }

    /**
     * Children in grid order: nine digits, then Cancel, the last digit, Delete.
     */
    private void placeKeys() {
        removeAllViews();
        for (int i = 0; i < 9; i++) addView(digitKeys.get(i));
        addView(cancelKey);
        addView(digitKeys.get(9));
        addView(deleteKey);
    }

    public void setPadButtonListener(IOnPadButtonClickListener listener) {
        this.listener = listener;
        // A new listener never sees digits typed for the previous one.
        input.setLength(0);
    }

    /**
     * Clears the input; with reshuffle and the random keypad on, the digits change places.
     */
    public void reset(boolean reshuffle) {
        input.setLength(0);
        if (reshuffle && random) shuffleDigits();
    }

    public void pause() {
        paused = true;
        input.setLength(0);
    }

    public void resume() {
        paused = false;
    }

    public void reLoad(boolean random, LockInterface lockInterface) {
        this.random = random;
        // A null lockInterface keeps the previous colours and background.
        if (lockInterface != null) {
            textColor = lockInterface.getColor("passcode_number", Color.WHITE);
            keyBackground = lockInterface.loadDrawable("passcode_button");
        }
        for (TextView key : digitKeys) {
            key.setTextColor(textColor);
            key.setBackground(newKeyBackground());
        }
        cancelKey.setTextColor(textColor);
        deleteKey.setTextColor(textColor);
        if (random) {
            shuffleDigits();
        } else {
            // With random off the labels go back to 1-9 then 0, undoing an earlier shuffle.
            for (int i = 0; i < digitKeys.size(); i++) digitKeys.get(i).setText(String.valueOf((i + 1) % 10));
        }
        input.setLength(0);
    }

    private void shuffleDigits() {
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < 10; i++) digits.add(String.valueOf(i));
        // Only labels move, so any digit can land in any of the ten digit slots but never on
        // Cancel or Delete.
        Collections.shuffle(digits);
        for (int i = 0; i < digitKeys.size(); i++) digitKeys.get(i).setText(digits.get(i));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setEnabled(enabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        // With no height limit, width 900 gives height 1200 and 300 px square cells.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) h = w * ROWS / COLUMNS;
        int cellW = w / COLUMNS, cellH = h / ROWS;
        // Keys are four fifths of the smaller cell side: 300 px cells give 240 px keys.
        int side = Math.min(cellW, cellH) * 4 / 5;
        int spec = MeasureSpec.makeMeasureSpec(side, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).measure(spec, spec);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellW = (r - l) / COLUMNS, cellH = (b - t) / ROWS;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Child 10, the bottom digit, gets column 1 and row 3: with 300 px cells its centre is
            // (450, 1050) and it spans 330 to 570 across.
            int col = i % COLUMNS, row = i / COLUMNS;
            int cx = col * cellW + cellW / 2, cy = row * cellH + cellH / 2;
            int cw = child.getMeasuredWidth(), ch = child.getMeasuredHeight();
            child.layout(cx - cw / 2, cy - ch / 2, cx + cw / 2, cy + ch / 2);
        }
    }
}
