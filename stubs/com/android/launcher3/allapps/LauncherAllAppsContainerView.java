/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3.allapps;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.android.launcher3.DragSource;
import com.android.launcher3.Insettable;
import com.android.launcher3.Launcher;
import com.android.launcher3.R;
import com.android.launcher3.model.data.AppInfo;

/**
 * All apps: a header (R.id.all_apps_header, optional) over the app grid
 * (R.id.apps_list_view, made here when the layout has none). In overview mode the grid shrinks
 * and the effects panel (R.id.effects_container) shows below it.
 */
public class LauncherAllAppsContainerView extends FrameLayout implements DragSource, Insettable {
    private final AllAppsStore mAppsStore = new AllAppsStore();
    private AllAppsPagedView mPagedView;
    private View mHeader;
    private boolean mOverviewMode;

    public LauncherAllAppsContainerView(Context context) {
        this(context, null);
    }

    public LauncherAllAppsContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mHeader = findViewById(R.id.all_apps_header);
        mPagedView = findViewById(R.id.apps_list_view);
        if (mPagedView == null) {
            mPagedView = new AllAppsPagedView(getContext());
            mPagedView.setId(R.id.apps_list_view);
            addView(mPagedView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        mPagedView.setStore(mAppsStore);
    }

    public AllAppsStore getAppsStore() {
        return mAppsStore;
    }

    public AllAppsPagedView getPagedView() {
        return mPagedView;
    }

    public void setApps(AppInfo[] apps) {
        mAppsStore.setApps(apps);
        mPagedView.resetAppList(false);
    }

    /** Lays the header out again (its look may depend on settings that changed). */
    public void updateHeader() {
        if (mHeader != null) {
            mHeader.requestLayout();
            mHeader.invalidate();
        }
    }

    /** There is no suggestion row; the grid was already shown again by setApps. */
    public void updateSuggestions() {
    }

    /** True shows pages side by side, false one long list. */
    public void setDrawerMode(boolean paged) {
        mPagedView.setPaged(paged);
    }

    public void enterOverviewMode() {
        if (mOverviewMode) return;
        mOverviewMode = true;
        mPagedView.animate().scaleX(0.8f).scaleY(0.8f).setDuration(200).start();
        View effects = Launcher.getLauncher(getContext()).findViewById(R.id.effects_container);
        if (effects != null) effects.setVisibility(VISIBLE);
    }

    public void exitOverviewMode(boolean animate) {
        if (!mOverviewMode) return;
        mOverviewMode = false;
        if (animate) {
            mPagedView.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        } else {
            mPagedView.setScaleX(1f);
            mPagedView.setScaleY(1f);
        }
        View effects = Launcher.getLauncher(getContext()).findViewById(R.id.effects_container);
        if (effects != null) effects.setVisibility(GONE);
    }

    public boolean isInOverviewMode() {
        return mOverviewMode;
    }

    @Override
    public void setInsets(Rect insets) {
        setPadding(insets.left, 0, insets.right, insets.bottom);
        if (mHeader instanceof Insettable) {
            ((Insettable) mHeader).setInsets(insets);
        } else {
            setPadding(insets.left, insets.top, insets.right, insets.bottom);
        }
    }
}
