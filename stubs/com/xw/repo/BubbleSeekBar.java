// Stand-in for the xw BubbleSeekBar view (library not served here): a plain SeekBar over a
// min..max range (no bubble), configured through getConfigBuilder(), that reports each progress
// change to its OnProgressChangedListener. XML attributes are not read.
package com.xw.repo;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class BubbleSeekBar extends SeekBar {

    private int min = 0;
    private OnProgressChangedListener onProgressChangedListener;

    public BubbleSeekBar(Context context) {
        this(context, null);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public BubbleSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Below API 26 the bar itself has no minimum, so values under min are pulled back
                // up; that call reports the change again.
                if (progress < min) {
                    setProgress(min);
                    return;
                }
                if (onProgressChangedListener != null) {
                    onProgressChangedListener.onProgressChanged(BubbleSeekBar.this, progress, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public ConfigBuilder getConfigBuilder() {
        return new ConfigBuilder(this);
    }

    /**
     * Rounds to the nearest whole step, e.g. 110.0f becomes 110.
     */
    public void setProgress(float progress) {
        setProgress(Math.round(progress));
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        onProgressChangedListener = listener;
    }

    private void applyConfig(ConfigBuilder builder) {
        min = Math.round(builder.min);
        setMax(Math.round(builder.max));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setMin(min);
        }
        if (getProgress() < min) {
            setProgress(min);
        }
    }

    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);
    }

    public static abstract class OnProgressChangedListenerAdapter implements OnProgressChangedListener {
        @Override
        public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
        }
    }

    /**
     * Collects range settings; build() applies them to the bar it came from.
     */
    public static final class ConfigBuilder {

        private final BubbleSeekBar seekBar;
        private float min;
        private float max;

        ConfigBuilder(BubbleSeekBar seekBar) {
            this.seekBar = seekBar;
            this.min = seekBar.min;
            this.max = seekBar.getMax();
        }

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder sectionTextInterval(int interval) {
            return this;
        }

        public void build() {
            seekBar.applyConfig(this);
        }
    }
}
