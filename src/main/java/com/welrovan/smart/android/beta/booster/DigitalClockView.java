/*
 * Shows the time as four digit switchers, a colon switcher, an AM/PM label and a date label, all
 * found in a layout inflated into this view. A caller keeps the display current by calling
 * setCurrentTime, which reads the clock and settings and passes hour and minute to setTime.
 * setTime compares them with the cached digits and sets text only on switchers whose digit
 * changed, so only those animate. updateLockPack, updateTypeface, toAmoledUI and toColorUI forward
 * styling to every switcher, and the last two then redraw the time.
 */
package com.welrovan.smart.android.beta.booster;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.widget.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DigitalClockView extends RelativeLayout {
    private final TextView tvAm;
    private final TextView tvDate;
    private final DigitalSwitcher mHour1;
    private final DigitalSwitcher mHour2;
    private final DigitalSwitcher mMin1;
    private final DigitalSwitcher mMin2;
    private final DigitalSwitcher dot;
    /**
     * Cached digits last sent to the switchers; setTime compares new values against these, so they
     * must match what is on screen.
     */
    private int mCurrHourNum1;
    private int mCurrHourNum2;
    private int mCurrMinNum1;
    private int mCurrMinNum2;
    @SuppressLint("SimpleDateFormat")
    private final DateFormat mDateTimeStampFormat = new SimpleDateFormat("EEE, MMM dd", Locale.getDefault());
    @SuppressLint("SimpleDateFormat")
    private DateFormat mDateTimeStampFormatLock = new SimpleDateFormat("EEEE,MMMM dd", Locale.getDefault());

    public DigitalClockView(Context context) {
        this(context, null);
    }

    public DigitalClockView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Layout and animation ids come from XML attributes: the layout falls back to
        // digital_clock_widget_ and a missing animation gives 0. The array is recycled before
        // inflating because only the ids are needed.
        @SuppressLint("CustomViewStyleable") TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.DigitalClockView);
        final int layoutId = a.getResourceId(R.styleable.DigitalClockView_digital_layout, R.layout.digital_clock_widget_);
        final int inAnim = a.getResourceId(R.styleable.DigitalClockView_anim_in, 0);
        final int outAnim = a.getResourceId(R.styleable.DigitalClockView_anim_out, 0);
        a.recycle();
        // Inflating adds the layout as children of this view, so the lookups below need it to
        // define all these ids.
        inflate(getContext(), layoutId, this);
        mHour1 = findViewById(R.id.digital_hour1);
        mHour2 = findViewById(R.id.digital_hour2);
        mMin1 = findViewById(R.id.digital_min1);
        mMin2 = findViewById(R.id.digital_min2);
        dot = findViewById(R.id.digital_dot);
        // Digit animations are skipped on this device model
        if (!Build.MODEL.equalsIgnoreCase("Lenovo S720")) {
            // A layout without anim_in or anim_out gives 0, which means no animation.
            final Animation animIn = inAnim != 0 ? AnimationUtils.loadAnimation(getContext(), inAnim) : null;
            final Animation animOut = outAnim != 0 ? AnimationUtils.loadAnimation(getContext(), outAnim) : null;
            // One Animation instance is shared by the four digit switchers; the colon switcher
            // gets none here.
            mHour1.setInAnimation(animIn);
            mHour2.setInAnimation(animIn);
            mMin1.setInAnimation(animIn);
            mMin2.setInAnimation(animIn);

            mHour1.setOutAnimation(animOut);
            mHour2.setOutAnimation(animOut);
            mMin1.setOutAnimation(animOut);
            mMin2.setOutAnimation(animOut);
        }


        tvAm = findViewById(R.id.am_view);
        tvDate = findViewById(R.id.date_view);

        // The layout editor shows a fixed sample of 12:59 and a date; at run time the digits start
        // at 0 until setCurrentTime is called.
        if (isInEditMode()) {
            mCurrHourNum1 = 1;
            mCurrHourNum2 = 2;
            mCurrMinNum1 = 5;
            mCurrMinNum2 = 9;
            tvDate.setText("Sat, 12 July");
            tvAm.setText("AM");
        } else {
            mCurrHourNum1 = 0;
            mCurrHourNum2 = 0;
            mCurrMinNum1 = 0;
            mCurrMinNum2 = 0;
        }
        // Each switcher gets its starting digit so the cache and the screen agree before the first
        // setTime.
        mHour1.setText(String.valueOf(mCurrHourNum1));
        mHour2.setText(String.valueOf(mCurrHourNum2));
        mMin1.setText(String.valueOf(mCurrMinNum1));
        mMin2.setText(String.valueOf(mCurrMinNum2));
    }

    public void updateLockPack(LockInterface pack) {
        // The lock date format is rebuilt here so a changed lock locale takes effect on the next
        // setCurrentTime(true).
        mDateTimeStampFormatLock = new SimpleDateFormat("EEEE,MMMM dd", LockSetting.get().getLocale());
        mHour1.setLockPack(pack);
        mHour2.setLockPack(pack);
        dot.setLockPack(pack);
        mMin1.setLockPack(pack);
        mMin2.setLockPack(pack);
    }

    public void updateTypeface(Typeface tf) {
        mHour1.updateTypeface(tf);
        mHour2.updateTypeface(tf);
        dot.updateTypeface(tf);
        mMin1.updateTypeface(tf);
        mMin2.updateTypeface(tf);
    }

    public void toAmoledUI() {
        mHour1.toAmoledUI();
        mHour2.toAmoledUI();
        dot.toAmoledUI();
        mMin1.toAmoledUI();
        mMin2.toAmoledUI();
        // After the switchers restyle their children the view is redrawn, and the time and date
        // are refreshed with the lock date format.
        invalidate();
        requestLayout();
        setCurrentTime(true);
    }

    public void toColorUI() {
        mHour1.reset();
        mHour2.reset();
        dot.reset();
        mMin1.reset();
        mMin2.reset();
        setCurrentTime(true);
    }

    public void setCurrentTime(boolean lock) {
        boolean is24Time = AppSettings.get().is24Time(getContext());
        Calendar calendar = Calendar.getInstance();
        // In 12-hour mode Calendar.HOUR gives 0 for midnight and noon, which is shown as 12; for
        // example 00:30 shows as 12:30 AM.
        int hour = calendar.get(is24Time ? Calendar.HOUR_OF_DAY : Calendar.HOUR);
        if (hour == 0 && !is24Time) hour = 12;
        int min = calendar.get(Calendar.MINUTE);
        setTime(hour, min);
        // The AM/PM label is hidden with INVISIBLE rather than GONE, so it keeps its space in the
        // layout.
        tvAm.setVisibility(is24Time ? INVISIBLE : VISIBLE);
        if (!is24Time) {
            int amPm = Calendar.getInstance().get(Calendar.AM_PM);
            tvAm.setText(amPm == Calendar.AM ? "AM" : "PM");
        }
        String strDate;
        if (lock)
            strDate = mDateTimeStampFormatLock.format(new Date().getTime());
        else
            strDate = mDateTimeStampFormat.format(new Date().getTime());

        tvDate.setText(strDate);
        dot.setText(":");
    }

    public void setTime(int hour24, int minute) {
        // Each pair of digits is updated only when its value differs from the cached pair, and
        // then only the digit that changed is set. For example, going from 12:59 to 13:00 sets
        // mHour2 to 3, mMin1 to 0 and mMin2 to 0, while mHour1 keeps its 1 and does not animate.
        if (hour24 != mCurrHourNum1 * 10 + mCurrHourNum2) {
            int old10Hour = mCurrHourNum1;
            int oldHour = mCurrHourNum2;
            int new10Hour = hour24 / 10;
            int newHour = hour24 % 10;

            if (new10Hour != old10Hour) {
                mHour1.setText(String.valueOf(new10Hour));
                mCurrHourNum1 = new10Hour;
            }

            if (newHour != oldHour) {
                mHour2.setText(String.valueOf(newHour));
                mCurrHourNum2 = newHour;
            }
        }

        if (minute != mCurrMinNum1 * 10 + mCurrMinNum2) {
            int old10Min = mCurrMinNum1;
            int oldMin = mCurrMinNum2;
            int new10Min = minute / 10;
            int newMin = minute % 10;

            if (new10Min != old10Min) {
                mMin1.setText(String.valueOf(new10Min));
                mCurrMinNum1 = new10Min;
            }

            if (newMin != oldMin) {
                // mMin2 is only set when the switcher has a next view to show, but the cache is
                // updated either way.
                if (mMin2.getNextView() != null) {
                    mMin2.setText(String.valueOf(newMin));
                }
                mCurrMinNum2 = newMin;
            }
        }
    }
}
