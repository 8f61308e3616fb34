/*
 * Container for the search screen: a RecyclerView fed by SearchRecyclerAdapter, plus a
 * MainQsbLayout search bar bound to that list and adapter once the children are inflated. Loading
 * state arrives through local broadcasts, which toggle the bar's loading indicator and refresh the
 * contacts section or finish the adapter's load. While attached to a window, it keeps DataHandler
 * connected and listens for device-profile changes to adjust the column count. Visibility, reset
 * and permission callbacks from the host are forwarded to the adapter and the bar, and pull and
 * fling input feeds the parent layout's spring effect.
 */
package com.welrovan.smart.androidx.search;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.DeviceProfile;
import com.android.launcher3.Insettable;
import com.android.launcher3.R;
import com.android.launcher3.model.data.AppInfo;
import com.android.launcher3.views.ActivityContext;
import com.android.launcher3.views.SpringRelativeLayout;
import com.welrovan.smart.android.beta.utils.PermissionUtils;
import com.welrovan.smart.androidx.qsb.MainQsbLayout;
import com.welrovan.smart.androidx.search.utils.DataHandler;
import com.welrovan.smart.androidx.search.utils.SearchFactory;

import java.util.List;

public class ActivitySearchContainerView<T extends Context & ActivityContext> extends SpringRelativeLayout implements Insettable, DeviceProfile.OnDeviceProfileChangeListener {

    /**
     * Scale applied to pull distances before they reach the spring; a 100 px pull becomes 2.
     */
    public final static float PULL_MULTIPLIER = 0.02f;
    public static final float FLING_VELOCITY_MULTIPLIER = 1200f;

    private RecyclerView mRecyclerView;
    private final SearchRecyclerAdapter<T> mAdapter;
    private MainQsbLayout mSearchUiManager;
    private final T mActivityContext;

    private BroadcastReceiver mReceiver;

    public ActivitySearchContainerView(Context context) {
        this(context, null);
    }

    public ActivitySearchContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActivitySearchContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.mActivityContext = ActivityContext.lookupContext(context);
        mAdapter = new SearchRecyclerAdapter<>(mActivityContext);
    }

    @Override
    public void setInsets(Rect insets) {
        // mRecyclerView is assigned in onFinishInflate, so this must not run before inflation
        // ends. Side padding comes from the device profile and bottom padding from the inset,
        // while the top padding is kept.
        DeviceProfile grid = mActivityContext.getDeviceProfile();
        mRecyclerView.setPadding(grid.allAppsLeftRightPadding, mRecyclerView.getPaddingTop(),
                grid.allAppsLeftRightPadding, insets.bottom);

        // The whole container moves inside the left, top and right insets only in a vertical bar
        // layout. setLayoutParams triggers the relayout.
        if (grid.isVerticalBarLayout()) {
            MarginLayoutParams lp = (MarginLayoutParams) getLayoutParams();
            lp.leftMargin = insets.left;
            lp.topMargin = insets.top;
            lp.rightMargin = insets.right;
            setLayoutParams(lp);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRecyclerView = findViewById(R.id.search_list_view);
        mRecyclerView.setAdapter(mAdapter);
        // The layout manager comes from the adapter, so the adapter controls how items are
        // arranged.
        mRecyclerView.setLayoutManager(mAdapter.getGridLayoutMgr());

        mSearchUiManager = findViewById(R.id.search_container_main);
        // The search bar is bound to the list and adapter before the adapter's onInit runs.
        mSearchUiManager.initialize(mRecyclerView, mAdapter);
        mAdapter.onInit();

        IntentFilter loaderFilter = new IntentFilter();
        loaderFilter.addAction(SearchFactory.ACTION_START_LOAD);
        loaderFilter.addAction(SearchFactory.ACTION_LOAD_OVER);
        loaderFilter.addAction(SearchFactory.ACTION_FULL_LOAD_OVER);

        mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action == null) return;
                if (action.equalsIgnoreCase(SearchFactory.ACTION_START_LOAD)) {
                    mSearchUiManager.updateLoading(true);
                } else if (action.equalsIgnoreCase(SearchFactory.ACTION_LOAD_OVER)) {
                    // A partial load matters only for contacts. The section resets when the class
                    // extra names the contacts provider, compared ignoring case.
                    if (intent.hasExtra(SearchFactory.EXTRA_CLASS) && intent.getExtras().getString(SearchFactory.EXTRA_CLASS).equalsIgnoreCase(SearchFactory.CONTACTS_PROVIDER)) {
                        mAdapter.resetContactsSection();
                    }
                } else if (action.equalsIgnoreCase(SearchFactory.ACTION_FULL_LOAD_OVER)) {
                    onLoadFinished();
                }
            }
        };
        // The receiver is registered on inflate and removed only in destroy(), not on detach.
        // LocalBroadcastManager keeps one instance per process, so the application context used in
        // destroy reaches the same manager.
        LocalBroadcastManager.getInstance(mActivityContext).registerReceiver(mReceiver, loaderFilter);

        // The bar's top margin is set from getAllAppsQsbTopOffset only when its params support
        // margins.
        ViewGroup.LayoutParams layoutParams = mSearchUiManager.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = getAllAppsQsbTopOffset(getContext());

            mSearchUiManager.setLayoutParams(layoutParams);
        }
    }

    private void onLoadFinished() {
        mSearchUiManager.updateLoading(false);
        mAdapter.onLoadFinished();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform dimension by name. An id of 0 means the resource is absent, so the
        // height stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public int getAllAppsQsbTopOffset(Context context) {
        int statusBarHeight = getStatusBarHeight();
        int topOffset = context.getResources()
                .getDimensionPixelOffset(R.dimen.all_apps_qsb_top_offset);
        // The status bar height is added only in portrait. A 16 px offset with a 24 px status bar
        // gives 40 px in portrait and 16 px in landscape.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            topOffset += statusBarHeight;
        }
        return topOffset;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mActivityContext.addOnDeviceProfileChangeListener(this);
        // Data sources stay connected only while the view is in a window.
        DataHandler.get(getContext()).connectAll();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Undoes the attach steps before super runs, releasing DataHandler and the profile
        // listener.
        DataHandler.get(getContext()).disconnectAll();
        mActivityContext.removeOnDeviceProfileChangeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    public RecyclerView getActiveRecyclerView() {
        return mRecyclerView;
    }

    public boolean isEmpty() {
        return mAdapter.getItemCount() == 0;
    }

    public void onVisible() {
        if (mAdapter != null) {
            mAdapter.onVisible();
        }
        mSearchUiManager.onShown();
        // Each showing starts at the top of the list.
        mRecyclerView.scrollToPosition(0);
    }

    public void onHidden() {
        mAdapter.onHidden();
        mSearchUiManager.clearInput();
        // Hiding clears the query and closes the keyboard, so the next showing starts empty.
        hideKeyboard();
    }

    public void reset() {
        mRecyclerView.scrollToPosition(0);
        mSearchUiManager.resetSearch();
    }

    public void resetSearch() {
        mSearchUiManager.resetSearch();
    }

    public void resetBuildUI() {
        mSearchUiManager.resetBuildUI();
    }

    public void destroy() {
        if (getContext() != null) {
            if (mReceiver != null) {
                LocalBroadcastManager.getInstance(getContext().getApplicationContext()).unregisterReceiver(mReceiver);
            }
        }
        if (mAdapter != null) {
            mAdapter.onDestroy();
        }
    }

    public void reloadContacts() {
        if (mAdapter != null) {
            mAdapter.reloadContacts();
        }
    }

    public void onResume() {
        if (mSearchUiManager != null) {
            mSearchUiManager.clearInput();
        }
    }

    public void onPull(float displacement, float totalDisplacement) {
        absorbPullDeltaDistance(PULL_MULTIPLIER * displacement, PULL_MULTIPLIER * totalDisplacement);
    }

    public void addSpringFromFlingUpdateListener(ValueAnimator va, float velocity, float progress) {
        va.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Computed at animation start, when the animator's duration can be read.
                float remainingProgressDistance = 1 - progress;
                long animationDuration = animation.getDuration();

                float baseVelocity = remainingProgressDistance * getHeight() / (animationDuration * 1.7f);
                baseVelocity += velocity;
                // Only upward (negative) velocity is kept, and the result is floored at 1000. With
                // progress 0.5, height 2000, duration 250 and velocity -5: 1000/425 ≈ 2.35, then
                // -2.65, and times 1200 gives about 3176. A positive sum clamps to 0 and yields
                // 1000.
                baseVelocity = Math.min(0, baseVelocity);
                int finalVelocity = Math.abs(Math.round(baseVelocity * FLING_VELOCITY_MULTIPLIER));
                absorbSwipeUpVelocity(Math.max(1000, finalVelocity));
            }
        });
    }

    public void onRequestPermissionsResultHandle() {
        // Contacts reload only if READ_CONTACTS is granted; otherwise the list stays as it is.
        if (PermissionUtils.hasPermission(mActivityContext, Manifest.permission.READ_CONTACTS)) {
            reloadContacts();
        }
    }

    public void hideKeyboard() {
        mSearchUiManager.hideKeyboard();
    }

    public void updateAppSuggestion(List<AppInfo> apps) {
        mAdapter.autoUpdatePredictionApps(apps);
    }

    @Override
    public void onDeviceProfileChanged(DeviceProfile dp) {
        // Keeps the adapter's column count in step with the new profile.
        mAdapter.setAppsPerRow(dp.numShownAllAppsColumns);
    }

    public void drawOnScrimWithScale(Canvas canvas, float scale) {
    }

    public View getVisibleContainerView() {
        return this;
    }
}
