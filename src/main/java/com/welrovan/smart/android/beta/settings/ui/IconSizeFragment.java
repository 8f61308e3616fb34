/*
 * Previews icon scaling: two seek bars, each from 70 to 125, stand for percent scales of the icon
 * and of its label, and AppSettings stores them as fractions. The bars start at the stored
 * modifier times 100, so 1.0 shows as 100. Each change saves progress/100 at once, resizes six
 * disabled sample icons and raises the restart and grid-update flags in SharedValues. Each reset
 * button moves its bar back to 100.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;
import com.welrovan.smart.android.beta.view.PagedViewIcon;
import com.xw.repo.BubbleSeekBar;

public class IconSizeFragment extends BaseSettingFragment {

    @Override
    public int getTitleRes() {
        return R.string.setting_title_iconsize;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(com.welrovan.smart.android.beta.widget.R.layout.fragment_iconsize, container, false);

        // Six sample icons only show the effect; they are disabled below so taps on them do
        // nothing.
        final PagedViewIcon icon1 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon1);
        final PagedViewIcon icon2 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon2);
        final PagedViewIcon icon3 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon3);
        final PagedViewIcon icon4 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon4);
        final PagedViewIcon icon5 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon5);
        final PagedViewIcon icon6 = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.icon6);

        final BubbleSeekBar iconSizeSeekBar = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.seek_icon_size);
        // Both bars share the 70 to 125 range, that is 70% to 125% of normal size.
        iconSizeSeekBar.getConfigBuilder()
                .min(70)
                .max(125)
                .sectionTextInterval(1)
                .build();

        final BubbleSeekBar iconTextSizeSeekBar = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.seek_icontext_size);
        iconTextSizeSeekBar.getConfigBuilder()
                .min(70)
                .max(125)
                .sectionTextInterval(1)
                .build();

        // Stored values are fractions; times 100 gives bar positions, e.g. 0.85 becomes 85.
        final float iconSizeModifier = AppSettings.get().getIconSizeModifier() * 100;
        final float iconTextSizeModifier = AppSettings.get().getIconTextSizeModifier() * 100;

        // Progress is set before any listener is attached, so restoring the stored values cannot
        // reach the listeners and write back.
        iconSizeSeekBar.setProgress(iconSizeModifier);
        iconTextSizeSeekBar.setProgress(iconTextSizeModifier);

        icon1.setEnabled(false);
        icon2.setEnabled(false);
        icon3.setEnabled(false);
        icon4.setEnabled(false);
        icon5.setEnabled(false);
        icon6.setEnabled(false);

        final ImageButton resetIconSize = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.ib_reset_iconsize);
        final ImageButton resetIconTextSize = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.ib_reset_icontextsize);
        // Reset buttons are tinted black only on a light theme; on a dark theme they keep their
        // own colour.
        if (!ThemeUtils.isDark) {
            resetIconSize.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            resetIconTextSize.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        // Reset puts a bar back at 100, the position that stands for a modifier of 1.0.
        resetIconSize.setOnClickListener(v -> iconSizeSeekBar.setProgress(100));
        resetIconTextSize.setOnClickListener(v -> iconTextSizeSeekBar.setProgress(100));

        // Sample labels and drawables: the first three use string resources and the last three
        // fixed names.
        icon1.applyDirect(Color.WHITE, getString(R.string.title_themes), R.drawable.app_launcher_theme);
        icon2.applyDirect(Color.WHITE, getString(R.string.title_cmm_setting), R.drawable.app_launcher_setting);
        icon3.applyDirect(Color.WHITE, getString(R.string.title_settings), R.drawable.app_system_settings);
        icon4.applyDirect(Color.WHITE, "Facebook", R.drawable.app_facebook);
        icon5.applyDirect(Color.WHITE, "File Manager", R.drawable.app_filemanager);
        icon6.applyDirect(Color.WHITE, "WhatsApp", R.drawable.app_whatsapp);

        // Each change is saved at once rather than on leaving the screen, and the flags stay set
        // even if the bar returns to its old position.
        iconSizeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                // Float division, so progress 115 gives 1.15; integer division would drop the
                // fraction.
                float newValue = progress / 100.f;
                AppSettings.get().setIconSizeModifier(newValue);
                // The previews take the raw percent, not the fraction saved above.
                icon1.onUpdatePreview(progress);
                icon2.onUpdatePreview(progress);
                icon3.onUpdatePreview(progress);
                icon4.onUpdatePreview(progress);
                icon5.onUpdatePreview(progress);
                icon6.onUpdatePreview(progress);
                // This fragment only sets these flags and never clears them.
                SharedValues.mShouldRestart = true;
                SharedValues.mShouldUpdateGrid = true;
            }
        });
        // Same steps as the icon-size listener, but for label text through setIconTextSizeModifier
        // and onUpdatePreviewText.
        iconTextSizeSeekBar.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListenerAdapter() {
            @Override
            public void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser) {
                super.onProgressChanged(bubbleSeekBar, progress, progressFloat, fromUser);
                float newValue = progress / 100.f;
                AppSettings.get().setIconTextSizeModifier(newValue);
                icon1.onUpdatePreviewText(progress);
                icon2.onUpdatePreviewText(progress);
                icon3.onUpdatePreviewText(progress);
                icon4.onUpdatePreviewText(progress);
                icon5.onUpdatePreviewText(progress);
                icon6.onUpdatePreviewText(progress);
                SharedValues.mShouldRestart = true;
                SharedValues.mShouldUpdateGrid = true;
            }
        });

        return view;
    }
}
