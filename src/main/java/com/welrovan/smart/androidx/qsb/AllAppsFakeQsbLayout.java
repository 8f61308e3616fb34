/*
 * Search-bar strip at the top of the app drawer. Tapping the bar opens search, the start button
 * switches the drawer between horizontal and vertical styles, and the end button opens a popup
 * menu of drawer actions. All three handlers act only when the hosting activity context is a
 * NexusLauncherActivity. The handlers and the theme tint are wired once in onFinishInflate, after
 * the child views exist. The open popup is kept in a static field so that dismissOptions can close
 * it without an instance, and setInsets pushes the view below the top inset.
 */
package com.welrovan.smart.androidx.qsb;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.launcher3.Insettable;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.views.ActivityContext;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.androidx.NexusLauncherActivity;
import com.welrovan.smart.androidx.utils.LeanSettings;

public class AllAppsFakeQsbLayout extends FrameLayout implements Insettable {

    /**
     * Shared by all instances. It is set when a menu is shown and cleared on dismiss or by
     * dismissOptions.
     */
    private static PopupMenu mPopupMenu;
    protected final ActivityContext mActivityContext;

    /**
     * When false, taps on the search bar are ignored, but the two buttons still respond.
     */
    private boolean canOpenSearch = true;

    public AllAppsFakeQsbLayout(Context context) {
        this(context, null);
    }

    public AllAppsFakeQsbLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AllAppsFakeQsbLayout(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        this.mActivityContext = ActivityContext.lookupContext(context);
    }

    public void enableOpenSearch(boolean enable) {
        canOpenSearch = enable;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(R.id.apps_customize_search_bar).setOnClickListener(v -> {
            if (!canOpenSearch)
                return;
            if (mActivityContext instanceof NexusLauncherActivity) {
                final NexusLauncherActivity activity = (NexusLauncherActivity) mActivityContext;
                activity.openSearchFromDrawer(v);
            }
        });
        // The tint is applied only when ThemeSettings exists; otherwise the layout keeps its
        // inflated colours.
        if (mActivityContext instanceof NexusLauncherActivity) {
            ThemeSettings settings = ThemeSettings.get();
            if (settings != null) {
                updateColor(settings.getPagerSearchTint());
            }
        }

        ImageButton startButton = findViewById(R.id.drawer_mode);
        ImageButton endButton = findViewById(R.id.search_more);

        startButton.setOnClickListener(view -> {
            if (mActivityContext instanceof NexusLauncherActivity) {
                NexusLauncherActivity activity = (NexusLauncherActivity) mActivityContext;
                boolean isDrawerHorizontal = LeanSettings.isDrawerHorizontal(getContext());
                // The icon is chosen for the value passed to changeDrawerStyle below. It uses the
                // same mapping as updateColor: the grid icon for a non-horizontal drawer and the
                // list icon for a horizontal one.
                startButton.setImageResource(isDrawerHorizontal
                        ? com.welrovan.smart.android.beta.widget.R.drawable.ic_view_as_grid
                        : com.welrovan.smart.android.beta.widget.R.drawable.ic_view_as_list);
                activity.changeDrawerStyle(!isDrawerHorizontal);
            }
        });
        endButton.setOnClickListener(this::showOptions);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    private void updateColor(int color) {
        // The background is cleared, and each icon is tinted with an SRC_ATOP colour filter, so it
        // keeps its shape but takes the theme colour.
        setBackgroundColor(Color.TRANSPARENT);
        ImageButton startButton = findViewById(R.id.drawer_mode);
        ImageButton endButton = findViewById(R.id.search_more);
        ImageButton imSearchIcon = findViewById(R.id.im_search_icon);

        startButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        boolean isDrawerHorizontal = LeanSettings.isDrawerHorizontal(getContext());
        startButton.setImageResource(!isDrawerHorizontal
                ? com.welrovan.smart.android.beta.widget.R.drawable.ic_view_as_grid
                : com.welrovan.smart.android.beta.widget.R.drawable.ic_view_as_list);

        endButton.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        imSearchIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        ((TextView) findViewById(R.id.tv_search_hint)).setTextColor(color);
    }

    private void showOptions(View view) {
        if (mActivityContext instanceof NexusLauncherActivity) {
            final NexusLauncherActivity activity = (NexusLauncherActivity) mActivityContext;
            PopupMenu popupMenu = new PopupMenu(activity, view);
            popupMenu.inflate(R.menu.app_drawer_style);
            // In a vertical bar layout, the effect item keeps the visibility set by the menu
            // resource. Otherwise it is shown only for a horizontal drawer.
            boolean isVerticalBarLayout = mActivityContext.getDeviceProfile().isVerticalBarLayout();
            if (!isVerticalBarLayout) {
                boolean isDrawerHorizontal = LeanSettings.isDrawerHorizontal(activity);
                popupMenu.getMenu().findItem(R.id.drawer_effect).setVisible(isDrawerHorizontal);
            }
            popupMenu.setOnDismissListener(menu -> mPopupMenu = null);
            popupMenu.setOnMenuItemClickListener(item -> {
                int itemId = item.getItemId();
                if (itemId == R.id.drawer_effect) {
                    activity.openDrawerEffect();
                } else if (itemId == R.id.drawer_settings) {
                    activity.openDrawerSettings();
                } else if (itemId == R.id.drawer_hideapps) {
                    activity.openHiddenApps("AppDrawerMenu");
                } else {
                    // Unknown item ids return false, so the menu's default handling runs.
                    return false;
                }
                return true;
            });
            popupMenu.show();
            // The menu is stored after show so that the static dismissOptions can close it later.
            mPopupMenu = popupMenu;
        }
    }

    public static void dismissOptions() {
        if (mPopupMenu != null) {
            mPopupMenu.dismiss();
            mPopupMenu = null;
        }
    }

    /**
     * Returns the base margin plus either the bottom inset or, when that inset is 0, a fixed
     * hardware-button margin. For example, a 16 px base with a 48 px inset gives 64 px.
     */
    private static int getBottomMargin(Launcher launcher) {
        Rect insets = launcher.getDragLayer().getInsets();
        final Resources res = launcher.getResources();
        int margin = res.getDimensionPixelSize(R.dimen.qsb_hotseat_bottom_margin);
        if (insets.bottom == 0) {
            margin += res.getDimensionPixelSize(R.dimen.qsb_hotseat_bottom_margin_hw);
        } else {
            margin += insets.bottom;
        }
        return margin;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void refreshSearchResult() {
    }

    private void useAlpha(int i) {
    }

    public void reset() {
        useAlpha(0);
    }

    @Override
    public void setInsets(Rect insets) {
        // Assumes the parent supplies MarginLayoutParams. Only the top margin follows the insets,
        // and requestLayout applies the change.
        MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
        lp.topMargin = insets.top;
        requestLayout();

    }
}
