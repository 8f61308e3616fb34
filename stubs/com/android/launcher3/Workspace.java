/*
 * Plain stand-in for the platform launcher base (not served by any registry), written for this
 * project's callers.
 */
package com.android.launcher3;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.android.launcher3.folder.FolderIcon;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.android.launcher3.model.data.ItemInfoWithIcon;
import com.android.launcher3.notification.NotificationListener;
import com.android.launcher3.util.PackageUserKey;
import com.welrovan.smart.android.beta.widget.IContentLeftPage;
import com.welrovan.smart.androidx.callbacks.CustomContentCallbacks;

import java.util.ArrayList;
import java.util.function.Predicate;

/**
 * The home screen: pages of app icons and folders, one page shown at a time, plus an optional
 * custom content page left of the first one. A horizontal fling changes page; a single tap (not a
 * double tap) on empty space is a home tap and a long press there asks for the options.
 */
public class Workspace<T extends View> extends FrameLayout {
    /** Layout (looked up by name in the app package) inflated into the custom content page. */
    public static final String CUSTOM_CONTENT_LAYOUT = "custom_content_page";

    private final ArrayList<View> mPages = new ArrayList<>();
    private FrameLayout mCustomContent;
    private CustomContentCallbacks mCustomContentCallbacks;
    private int mCurrentPage;
    private T mPageIndicator;
    private boolean mIsSwitchingState;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private long mFedDownTime = -1;
    private final GestureDetector mGestures;

    public Workspace(Context context) {
        this(context, null);
    }

    public Workspace(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // only once it is not the first tap of a double tap, which has its own action
                if (!mDragging) Launcher.getLauncher(getContext()).handleHomeTap();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (!mDragging) Launcher.getLauncher(getContext()).showDefaultOptions(e.getX(), e.getY());
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (Math.abs(vx) > Math.abs(vy)) {
                    scrollByPages(vx < 0 ? 1 : -1);
                    return true;
                }
                return false;
            }
        });
    }

    public void setPageIndicator(T indicator) {
        mPageIndicator = indicator;
        updateIndicator();
    }

    public T getPageIndicator() {
        return mPageIndicator;
    }

    /** Removes every page but the custom content one. */
    public void removeAllWorkspaceScreens() {
        for (View page : new ArrayList<>(mPages)) {
            if (page != mCustomContent) {
                removeView(page);
                mPages.remove(page);
            }
        }
        mCurrentPage = Math.min(mCurrentPage, Math.max(0, mPages.size() - 1));
        showCurrentPage();
    }

    /** The page of the screen, made empty at the end if it does not exist yet. */
    public ShortcutAndWidgetContainer insertNewWorkspaceScreen(int screenId) {
        ShortcutAndWidgetContainer page = getScreenWithId(screenId);
        if (page != null) return page;
        InvariantDeviceProfile idp = InvariantDeviceProfile.INSTANCE.get(getContext());
        page = new ShortcutAndWidgetContainer(getContext(), screenId, idp.numColumns, idp.numRows);
        mPages.add(page);
        addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        showCurrentPage();
        return page;
    }

    public ShortcutAndWidgetContainer getScreenWithId(int screenId) {
        for (View page : mPages) {
            if (page instanceof ShortcutAndWidgetContainer
                    && ((ShortcutAndWidgetContainer) page).getScreenId() == screenId) {
                return (ShortcutAndWidgetContainer) page;
            }
        }
        return null;
    }

    public int getPageCount() {
        return mPages.size();
    }

    public View getPageAt(int index) {
        return mPages.get(index);
    }

    /** A view for the item: an icon, or a folder icon for a folder. */
    public View createItemView(ItemInfo info, OnClickListener clickListener) {
        View view;
        if (info instanceof FolderInfo) {
            FolderIcon icon = new FolderIcon(getContext());
            icon.setIconSize(InvariantDeviceProfile.INSTANCE.get(getContext()).iconSizePx);
            icon.bind((FolderInfo) info);
            view = icon;
        } else if (info instanceof ItemInfoWithIcon) {
            BubbleTextView icon = new BubbleTextView(getContext());
            icon.setIconSize(InvariantDeviceProfile.INSTANCE.get(getContext()).iconSizePx);
            icon.applyFromItemInfo((ItemInfoWithIcon) info);
            view = icon;
        } else {
            return null;
        }
        view.setOnClickListener(clickListener);
        return view;
    }

    /** Puts the item's view on its screen's page, making the page if needed. */
    public void addInScreen(View child, ItemInfo info) {
        insertNewWorkspaceScreen(info.screenId).addItemView(child, info);
    }

    public void createCustomContentContainer() {
        if (mCustomContent != null) return;
        mCustomContent = new FrameLayout(getContext());
        mPages.add(0, mCustomContent);
        addView(mCustomContent, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mCurrentPage++;
        showCurrentPage();
    }

    public boolean hasCustomContent() {
        return mCustomContent != null;
    }

    /**
     * Fills the custom content page from the layout named custom_content_page. Returns its root
     * when that is an IContentLeftPage, else null (also when there is no such layout).
     */
    public IContentLeftPage addToCustomContentPage(CustomContentCallbacks callbacks, String description) {
        createCustomContentContainer();
        mCustomContentCallbacks = callbacks;
        mCustomContent.setContentDescription(description);
        mCustomContent.removeAllViews();
        int layout = getResources().getIdentifier(CUSTOM_CONTENT_LAYOUT, "layout", getContext().getPackageName());
        if (layout == 0) return null;
        View content = LayoutInflater.from(getContext()).inflate(layout, mCustomContent, false);
        mCustomContent.addView(content);
        return content instanceof IContentLeftPage ? (IContentLeftPage) content : null;
    }

    public boolean isOnOrMovingToCustomContent() {
        return mCustomContent != null && mCurrentPage == 0;
    }

    /** The page of screen 0. */
    public int getDefaultPage() {
        ShortcutAndWidgetContainer first = getScreenWithId(0);
        return first == null ? (hasCustomContent() ? 1 : 0) : mPages.indexOf(first);
    }

    public void moveToDefaultScreen() {
        snapToPage(getDefaultPage(), true);
    }

    public void moveToDefaultScreenNoAmin() {
        snapToPage(getDefaultPage(), false);
    }

    /** Goes back to the home page at once, as when the launcher is left. */
    public void moveToDefaultHome() {
        snapToPage(getDefaultPage(), false);
    }

    private void scrollByPages(int delta) {
        if (isOnOrMovingToCustomContent() && mCustomContentCallbacks != null
                && !mCustomContentCallbacks.isScrollingAllowed()) {
            return;
        }
        snapToPage(mCurrentPage + delta, true);
    }

    public void snapToPage(int index, boolean animate) {
        if (mPages.isEmpty()) return;
        index = Math.max(0, Math.min(mPages.size() - 1, index));
        boolean wasCustom = isOnOrMovingToCustomContent();
        if (index == mCurrentPage) {
            showCurrentPage();
            return;
        }
        mCurrentPage = index;
        boolean isCustom = isOnOrMovingToCustomContent();
        showCurrentPage();
        final View page = mPages.get(index);
        if (animate) {
            page.setAlpha(0f);
            page.animate().alpha(1f).setDuration(200).start();
        }
        if (mCustomContentCallbacks != null && wasCustom != isCustom) {
            final CustomContentCallbacks cb = mCustomContentCallbacks;
            final float from = isCustom ? 0f : 1f;
            final float to = isCustom ? 1f : 0f;
            if (animate) {
                ValueAnimator progress = ValueAnimator.ofFloat(from, to).setDuration(200);
                progress.addUpdateListener(a -> cb.onScrollProgressChanged((float) a.getAnimatedValue()));
                progress.start();
            } else {
                cb.onScrollProgressChanged(to);
            }
            if (isCustom) cb.onShow(false);
            else cb.onHide();
        }
    }

    /**
     * Only the current page is visible and every other page is GONE, so changing page swaps
     * visibility, with at most a 200 ms fade-in in snapToPage; Launcher3's Workspace is a
     * PagedView whose laid-out pages scroll sideways into view.
     */
    private void showCurrentPage() {
        for (int i = 0; i < mPages.size(); i++) {
            mPages.get(i).setVisibility(i == mCurrentPage ? VISIBLE : GONE);
        }
        updateIndicator();
    }

    private void updateIndicator() {
        if (mPageIndicator instanceof PageIndicatorDots) {
            PageIndicatorDots dots = (PageIndicatorDots) mPageIndicator;
            dots.setMarkersCount(mPages.size());
            dots.setActiveMarker(mCurrentPage);
        }
    }

    public boolean isSwitchingState() {
        return mIsSwitchingState;
    }

    public void setSwitchingState(boolean switching) {
        mIsSwitchingState = switching;
    }

    public boolean canTouchIcons() {
        return !mIsSwitchingState && !mDragging;
    }

    public void resetTouchState() {
        mDragging = false;
        MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mGestures.onTouchEvent(cancel);
        cancel.recycle();
    }

    /** Redraws the dots of the icons whose package passes the test. */
    public void updateNotificationDots(Predicate<PackageUserKey> updatedDots) {
        for (View page : mPages) {
            if (!(page instanceof ShortcutAndWidgetContainer)) continue;
            ShortcutAndWidgetContainer c = (ShortcutAndWidgetContainer) page;
            for (int i = 0; i < c.getChildCount(); i++) {
                View v = c.getChildAt(i);
                // Only BubbleTextView children are refreshed, so a folder icon's dot does not
                // change here; Launcher3 also updates the dot of each folder that holds an app
                // whose notifications changed.
                if (!(v instanceof BubbleTextView) || !(v.getTag() instanceof ItemInfo)) continue;
                ItemInfo info = (ItemInfo) v.getTag();
                if (info.getTargetComponent() == null) continue;
                PackageUserKey key = new PackageUserKey(info.getTargetComponent().getPackageName(), info.user);
                if (updatedDots.test(key)) {
                    ((BubbleTextView) v).applyDotState(NotificationListener.hasNotifications(key));
                }
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDragging = false;
                mGestures.onTouchEvent(ev);
                mFedDownTime = ev.getDownTime();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - mDownX);
                if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
                    mDragging = true;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging
                && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
        }
        int action = ev.getActionMasked();
        // The down was already given to the detector while intercepting.
        boolean handled = action == MotionEvent.ACTION_DOWN && ev.getDownTime() == mFedDownTime
                || mGestures.onTouchEvent(ev);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) mDragging = false;
        return handled || action == MotionEvent.ACTION_DOWN;
    }
}
