/*
 * Settings screen for the app drawer. Each checkbox is loaded from AppSettings or ThemeSettings,
 * and its change listener writes the new value back; the label-related ones also update two
 * preview icons. Tapping a row toggles its checkbox, so row clicks and direct checkbox taps take
 * the same listener path. The grid size is edited in a dialog with two number pickers, which write
 * into mCustomGridRows and mCustomGridColumns as they turn. Only when that dialog is dismissed are
 * the counts pushed to SharedValues, AppSettings and the GridSizeView preview, and SharedValues
 * flags are raised for other code to restart or rebuild.
 */
package com.welrovan.smart.android.beta.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.utils.Tool;
import com.welrovan.smart.android.beta.view.PagedViewIcon;
import com.welrovan.smart.android.beta.widget.R;

public class AppDrawerFragment extends BaseSettingFragment
        implements View.OnClickListener {
    private CheckBox mCbLabel, mCbLabelShadow, mCbRememberPos,mCbSuggestedApps,mCbTwoLineLabel;
    private GridSizeView mGridSize;
    private TextView tvSubGridsize;
    /**
     * Row that holds the shadow checkbox; it is enabled only while labels are shown.
     */
    private View linShadow;
    /**
     * Two disabled preview icons that mirror the label, two-line and shadow choices.
     */
    private PagedViewIcon icon1, icon2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_appdrawer, container, false);
    }

    @Override
    public int getTitleRes() {
        return com.welrovan.smart.android.beta.snakegame.R.string.setting_title_app_drawer;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        View imSearch = view.findViewById(R.id.im_search);
        mCbLabel = view.findViewById(R.id.cb_drawer__show_label);
        mCbTwoLineLabel = view.findViewById(R.id.cb_drawer__two_line_label);
        mCbLabelShadow = view.findViewById(R.id.cb_drawer__shadow);
        mCbRememberPos = view.findViewById(R.id.cb_drawer__rememberpos);
        mGridSize = view.findViewById(R.id.gridsizeView);
        tvSubGridsize = view.findViewById(R.id.tv_sub_gridsize);
        mCbSuggestedApps = view.findViewById(R.id.cb_drawer__suggested_apps);
        icon1 = view.findViewById(R.id.icon1);
        icon2 = view.findViewById(R.id.icon2);
        linShadow = view.findViewById(R.id.lin_drawer__shadow);

        view.findViewById(R.id.lin_drawer_gridsize).setOnClickListener(this);
        view.findViewById(R.id.lin_drawer__rememberpos).setOnClickListener(this);
        view.findViewById(R.id.lin_drawer__show_label).setOnClickListener(this);
        view.findViewById(R.id.lin_drawer__two_line_label).setOnClickListener(this);
        view.findViewById(R.id.lin_drawer__suggested_apps).setOnClickListener(this);
        linShadow.setOnClickListener(this);

        // The chained assignment seeds the pending grid fields used by the dialog from the live
        // grid size. The summary reads columns first, so 5 columns and 4 rows show as "5X4".
        int rows = mCustomGridRows = SharedValues.allAppsNumRows;
        int columns = mCustomGridColumns = SharedValues.allAppsNumCols;
        tvSubGridsize.setText(mCustomGridColumns+"X"+mCustomGridRows);
        mGridSize.setMetrics(rows, columns);

        final View image2 = view.findViewById(R.id.image2);
        // Posting defers the sizing until image2 has been laid out, since getWidth() returns 0
        // before layout. The casts require mGridSize and imSearch to sit in a FrameLayout.
        image2.post(new Runnable() {
            @Override
            public void run() {
                int width = image2.getWidth();
                FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) mGridSize.getLayoutParams();
                flp.gravity = Gravity.CENTER_HORIZONTAL;
                // The grid preview is 10 pixels narrower than image2, while the search bar is 8dp
                // narrower, so the two insets differ on screens whose density is not 1.
                flp.width = width-10;
                mGridSize.setLayoutParams(flp);
                flp = (FrameLayout.LayoutParams) imSearch.getLayoutParams();
                flp.gravity = Gravity.CENTER_HORIZONTAL;
                flp.width = width-Tool.dp2px(8,imSearch.getContext());
                imSearch.setLayoutParams(flp);
            }
        });

        icon1.setEnabled(false);
        icon2.setEnabled(false);
        Resources res = getResources();
        icon1.applyDirect(res.getString(com.welrovan.smart.android.beta.snakegame.R.string.title_themes),
                com.welrovan.smart.android.beta.snakegame.R.drawable.app_launcher_theme);
        icon2.applyDirect(res.getString(com.welrovan.smart.android.beta.snakegame.R.string.title_settings),
                com.welrovan.smart.android.beta.snakegame.R.drawable.app_launcher_setting);

        // The listener is cleared before setChecked so that loading the stored value does not fire
        // an old handler and write it back or raise the restart flag.
        mCbLabelShadow.setOnCheckedChangeListener(null);
        mCbLabelShadow.setChecked(ThemeSettings.get().isShadowPagerDrawer());
        icon1.setShadowsEnabled(mCbLabelShadow.isChecked());
        icon2.setShadowsEnabled(mCbLabelShadow.isChecked());

        mCbLabelShadow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean checked) {
                ThemeSettings.get().setShadowPagerDrawer(checked);
                icon1.setShadowsEnabled(checked);
                icon2.setShadowsEnabled(checked);
                // The shadow, two-line and show-label toggles raise this flag. The suggested-apps
                // and remember-position toggles do not.
                SharedValues.mShouldRestart = true;
            }
        });

        mCbTwoLineLabel.setOnCheckedChangeListener(null);
        mCbTwoLineLabel.setChecked(AppSettings.get().isDrawerTwoLineLabel());
        icon1.setTwoLineLabel(mCbTwoLineLabel.isChecked());
        icon2.setTwoLineLabel(mCbTwoLineLabel.isChecked());
        mCbTwoLineLabel.setOnCheckedChangeListener((btn, checked) -> {
            AppSettings.get().setDrawerTwoLineLabel(checked);
            icon1.setTwoLineLabel(checked);
            icon2.setTwoLineLabel(checked);
            SharedValues.mShouldRestart = true;
        });

        mCbSuggestedApps.setOnCheckedChangeListener(null);
        mCbSuggestedApps.setChecked(AppSettings.get().showPredictionApps());
        mCbSuggestedApps.setOnCheckedChangeListener((btn, checked) -> {
            AppSettings.get().setShowPredictionApps(checked);
        });

        mCbLabel.setOnCheckedChangeListener(null);
        boolean drawerShowLabel = AppSettings.get().isDrawerShowLabel();
        mCbLabel.setChecked(drawerShowLabel);
        icon1.setTextVisibility(drawerShowLabel);
        icon2.setTextVisibility(drawerShowLabel);
        // The shadow option only matters when labels are drawn, so its row and checkbox follow the
        // show-label value here and in the listener below.
        linShadow.setEnabled(drawerShowLabel);
        mCbLabelShadow.setEnabled(drawerShowLabel);

        mCbLabel.setOnCheckedChangeListener((btn, checked) -> {
            AppSettings.get().setDrawerShowLabel(checked);
            icon1.setTextVisibility(checked);
            icon2.setTextVisibility(checked);
            linShadow.setEnabled(checked);
            mCbLabelShadow.setEnabled(checked);
            SharedValues.mShouldRestart = true;
        });

        mCbRememberPos.setOnCheckedChangeListener(null);
        mCbRememberPos.setChecked(AppSettings.get().getPagerRememberPosition());

        mCbRememberPos.setOnCheckedChangeListener((btn, checked) -> {
            AppSettings.get().setPagerRememberPosition(checked);
        });
    }

    /**
     * Pickers range from GRID_SIZE_MIN below to GRID_SIZE_MAX above the base count, but never
     * below the MIN_DYNAMIC_GRID_* floor.
     */
    public static final int GRID_SIZE_MIN = 2;
    public static final int GRID_SIZE_MAX = 2;
    public static final int MIN_DYNAMIC_GRID_ROWS = 3;
    public static final int MIN_DYNAMIC_GRID_COLUMNS = 3;
    /**
     * Pending grid size. It is seeded in onViewCreated, updated live by the pickers and set to -1
     * by Reset until the dialog is dismissed.
     */
    private int mCustomGridRows, mCustomGridColumns;

    @Override
    public void onClick(final View v) {
        int vId = v.getId();
        if (vId == R.id.lin_drawer_gridsize) {
            showNumberPicker();
        } else if (vId == R.id.lin_drawer__shadow) {
            mCbLabelShadow.toggle();
        } else if (vId == R.id.lin_drawer__show_label) {
            mCbLabel.toggle();
        } else if (vId == R.id.lin_drawer__two_line_label) {
            mCbTwoLineLabel.toggle();
        }  else if (vId == R.id.lin_drawer__rememberpos) {
            mCbRememberPos.toggle();
        } else if (vId == R.id.lin_drawer__suggested_apps) {
            mCbSuggestedApps.toggle();
        }
    }

    private void showNumberPicker() {
        Activity activity = getActivity();
        // The fragment may be detached, in which case there is no activity to build the dialog on.
        if (activity==null) return;
        int baseRows = SharedValues.mBaseAllAppsNumRows;
        int baseColumns = SharedValues.mBaseAllAppsNumCols;
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_grid_size_dialog, null);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(com.welrovan.smart.android.beta.snakegame.R.string.desktop_title_gridSize)
                .setView(view)
                .setPositiveButton("Confirm", (dialogInterface, which) -> {
                    // Confirm saves nothing itself. The dismiss listener below does the saving, so
                    // any dismissal, including a cancel, stores the current picker values.
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                })
                .setNegativeButton("Reset", (dialogInterface, which) -> {
                    // -1 marks a reset to the base grid size
                    mCustomGridRows = -1;
                    mCustomGridColumns = -1;
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                })
                .create();

        NumberPicker rowPicker = view.findViewById(R.id.custom_rows);
        NumberPicker columnPicker = view.findViewById(R.id.custom_columns);
        // With a base of 5 rows the range is max(3, 3)=3 to 7. With a base of 4 it is max(3, 2)=3
        // to 6.
        rowPicker.setMinValue(Math.max(MIN_DYNAMIC_GRID_ROWS, baseRows - GRID_SIZE_MIN));
        rowPicker.setMaxValue(baseRows + GRID_SIZE_MAX );
        // The picker opens on the pending count. After a Reset, the dismiss listener has already
        // replaced -1 with the base size.
        rowPicker.setValue(mCustomGridRows);
        rowPicker.setWrapSelectorWheel(false);
        rowPicker.setOnValueChangedListener(listener);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change by scrolling rather than typing.
        rowPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        columnPicker.setMinValue(Math.max(MIN_DYNAMIC_GRID_COLUMNS, baseColumns - GRID_SIZE_MIN));
        columnPicker.setMaxValue(baseColumns + GRID_SIZE_MAX );
        columnPicker.setValue(mCustomGridColumns);
        columnPicker.setWrapSelectorWheel(false);
        columnPicker.setOnValueChangedListener(listener);
        columnPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // Runs for Confirm, Reset and a cancel alike. It writes the same counts to the live
        // SharedValues grid and to AppSettings, then refreshes the preview and summary.
        dialog.setOnDismissListener(dialogInterface -> {
            // A -1 row count is the Reset marker. Both counts are replaced by the base size before
            // saving, so -1 never reaches AppSettings or the live grid.
            if (mCustomGridRows == -1) {
                mCustomGridRows = baseRows;
                mCustomGridColumns = baseColumns;
                SharedValues.allAppsNumCols = mCustomGridColumns;
                SharedValues.allAppsNumRows = mCustomGridRows;
                AppSettings.get().setDrawerRowCount(mCustomGridRows);
                AppSettings.get().setDrawerColumnCount(mCustomGridColumns);
            } else {
                SharedValues.allAppsNumCols = mCustomGridColumns;
                SharedValues.allAppsNumRows = mCustomGridRows;
                AppSettings.get().setDrawerRowCount(mCustomGridRows);
                AppSettings.get().setDrawerColumnCount(mCustomGridColumns);
            }
            // The preview and the summary text are updated from the saved counts, in the same
            // columns-first "XxY" form used in onViewCreated.
            mGridSize.setMetrics(mCustomGridRows, mCustomGridColumns);
            tvSubGridsize.setText(mCustomGridColumns+"X"+mCustomGridRows);
            // Raised on every dismissal, even when the size did not change.
            SharedValues.mShouldUpdateGrid = true;
        });

        dialog.show();
    }

    /**
     * One listener serves both pickers and tells them apart by view id, so each scroll updates the
     * matching pending field at once.
     */
    private final NumberPicker.OnValueChangeListener listener=new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
            if(numberPicker.getId()==R.id.custom_rows){
                mCustomGridRows = newVal;
            } else if (numberPicker.getId()==R.id.custom_columns){
                mCustomGridColumns = newVal;
            }
        }
    };

}
