/*
 * Builds the lock-screen overlay that an Android Service shows, and then drives it. initView sets
 * up a three-page pager, a sliding control panel, a camera shortcut, theme images and, depending
 * on LockSetting, either a pattern pad or a passcode pad, and returns the root view. Page 1 is the
 * resting page. Page 0 shows the pad, and reaching page 2 either calls ScreenLock.onStop or snaps
 * back when a pad exists. Wrong entries raise a shared attempt counter that starts a 30-second
 * lockout, counted down by mRunnable on mHandler. onAmoledUI and onColorUI use lockImage with no
 * null check, so initView must run before them.
 */
package com.welrovan.smart.android.beta.screenlock.locker;

import android.animation.ArgbEvaluator;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView;
import com.welrovan.smart.android.beta.screenlock.ui.CallAccessibilityService;
import com.welrovan.smart.android.beta.screenlock.ui.ScreenLockImplAccess;
import com.welrovan.smart.android.beta.screenlock.views.BlurringView;
import com.welrovan.smart.android.beta.screenlock.views.ShimmerTextView;
import com.welrovan.smart.android.beta.screenlock.views.StateCheckBox;
import com.welrovan.smart.android.beta.screenlock.widget.DisableViewPager;
import com.welrovan.smart.android.beta.screenlock.widget.LockDynamicPageLayout;
import com.welrovan.smart.android.beta.screenlock.widget.ParallaxPageTransformer;
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.widget.slidinguppanel.PanelSlideListener;
import com.welrovan.smart.android.beta.widget.slidinguppanel.PanelState;
import com.welrovan.smart.android.beta.widget.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.List;

public class LockScreenViewController {
    /**
     * The service passed to initView. Until then it is null, and mRunnable, doVibration and the
     * screen callbacks return early.
     */
    private Service holderService;
    /**
     * Used to build the pad layouts and to load the bundled fallback wallpaper.
     */
    private Context localizedContext;
    private DisableViewPager mPager;
    private BlurringView mBlurView;


    private PasscodeLockLayout mPasscodeLockLayout;
    private PatternLockLayout mPatternLockLayout;

    private ImageView lockImage;
    private LockDynamicPageLayout mDynamicView;
    /**
     * True only when initView built a pattern or passcode pad. The unlock paths use it to choose
     * between scrolling to page 0 and calling onStop directly.
     */
    private boolean isSecured = false;
    private View mProtectionLayout;
    private SlidingUpPanelLayout panelLayout;
    private View mControlPanel;
    private View bottom;
    private ShimmerTextView mUnlockBar;
    private ArgbEvaluator mArgbEvaluator;
    private ImageView handleCp, handleLock;

    /**
     * Wall-clock millis when the current lockout began, or 0 when no lockout is running. The
     * attempt checks read a value above 0 as a lockout in progress and do not restart it.
     */
    private long startTime = 0;
    // Counts down the lockout after too many wrong attempts, once per second
    private final Handler mHandler = new Handler();
    /**
     * Runs once per second during a lockout until 30 seconds have passed since startTime.
     */
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (holderService == null) return;
            long currentTime = System.currentTimeMillis();
            // Once the lockout is over, both counters go back to 0 and the pad is re-enabled. The
            // pattern pad is checked first, and initView builds at most one of the two.
            if (currentTime - startTime >= 30000) {
                attempt = 0;
                startTime = 0;
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setEnable(true);
                    mPatternLockLayout.updateStage(PatternLockLayout.Stage.Unlock);
                } else
                if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setEnable(true);
                    mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_VERIFY);
                }
            } else {
                // Integer division gives whole seconds. For example, 12,400 ms elapsed gives
                // 12400/1000 = 12, so 30 - 12 = 18 is shown. The shown value runs from 29 down to
                // 1.
                int remainTime = (int) (30 - (currentTime - startTime) / 1000);
                String msg = holderService.getString(R.string.more_wait, remainTime);
                if (mPatternLockLayout != null) {
                    mPatternLockLayout.setMessage(msg);
                } else
                if (mPasscodeLockLayout != null) {
                    mPasscodeLockLayout.setMessage(msg);
                }
                mHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Registered with the service on screen on, and unregistered on screen off or in unregister.
     */
    private final DynamicHandler dynamicHandler = new DynamicHandler();

    /**
     * time is in milliseconds. The method returns without vibrating when there is no service or
     * vibration is off in LockSetting. On API 23+ the Vibrator is fetched by class. On API 26+ it
     * plays a one-shot effect at default amplitude, and older releases use vibrate(long).
     */
    public void doVibration(long time) {
        if (holderService == null) return;
        if (!LockSetting.getLock().isVibrationEnabled(false)) return;
        Vibrator v;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            v = holderService.getSystemService(Vibrator.class);
        } else {
            v = ((Vibrator) holderService.getSystemService(Context.VIBRATOR_SERVICE));
        }
        if (v.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(time, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(time);
            }
        }

    }

    /**
     * When a pad exists, this scrolls to the pad page so the user must authenticate first.
     * Otherwise it dismisses at once.
     */
    public void openLock(ScreenLock screenLock) {
        if (isSecured) {
            openPasscodeLock(true);
        } else {
            screenLock.onStop(true);
        }
    }

    /**
     * The attempt state and both pad references are reset first, so a repeat call starts with zero
     * attempts and without the previous pad.
     */
    public ViewGroup initView(Service service, Context localizedContext, ScreenLock screenLock
            , LockInterface li, BaseNotificationController notificationController) {
        this.holderService = service;
        this.localizedContext = localizedContext;
        attempt = 0;
        startTime = 0;
        mPatternLockLayout = null;
        mPasscodeLockLayout = null;

        ServiceLayout view = ServiceLayout.getView(localizedContext);
        view.setClickable(true);
        lockImage = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_lock_background);
        mProtectionLayout = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.securiy_parent);
        mBlurView = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.blurView);
        mDynamicView = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.layout_dynamic_content);
        // Tapping the dynamic content only collapses the control panel when it is expanded.
        mDynamicView.setOnClickListener(v -> {
            if (panelLayout != null && panelLayout.isExpanded()) {
                panelLayout.collapsePane();
            }
        });
        FrameLayout patternFrame = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.securiy_container);
        mUnlockBar = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.slide_lock_text);
        mPager = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.pager_lock);

        view.setBackgroundColor(Color.BLACK);

        panelLayout = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.page1);
        panelLayout.setFadeOnClickListener(v -> {
            if (panelLayout != null && panelLayout.isExpanded()) {
                panelLayout.collapsePane();
            }
        });

        // The adapter serves the three children already in the pager layout rather than inflating
        // pages. getCount must therefore match that child count. destroyItem does nothing, so
        // pages stay attached, and setOffscreenPageLimit(3) keeps all of them alive.
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                return mPager.getChildAt(position);
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {

            }
        });
        // Read once here. The page-change listener below keeps using this captured value for the
        // life of the view.
        boolean hasPasscode = LockSetting.getLock().isSecLockEnabled();
        mPager.setOffscreenPageLimit(3);
        // Opens on the middle, resting page without animation.
        mPager.setCurrentItem(1, false);
        mPager.setPageTransformer(true, new ParallaxPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // At position 0, moving toward page 1, the blur and pad fade out while the dynamic
                // content fades in. For example, offset 0.25 gives blur and pad alpha 0.75 and
                // dynamic alpha 0.25. At position 1, moving toward page 2, the blur fades in and
                // the dynamic content fades out.
                if (position == 0) {
                    mBlurView.setAlpha(1 - positionOffset);
                    mProtectionLayout.setAlpha(1 - positionOffset);
                    mDynamicView.setAlpha(positionOffset);
                } else if (position == 1) {
                    mBlurView.setAlpha(positionOffset);
                    mDynamicView.setAlpha(1 - positionOffset);
                }
            }

            @Override
            public void onPageSelected(int position) {
                // Going back to page 1 restores full dynamic alpha, hides the blur and drops any
                // app launch queued by the camera or control buttons.
                if (position == 1) {
                    mDynamicView.setAlpha(1F);
                    mBlurView.setAlpha(0F);
                    screenLock.clearPendingIntent();
                    mPager.setTappable(true);
                } else {
                    mPager.setTappable(false);
                    // With a built pad, page 0 opens it and page 2 scrolls back to page 1, so page
                    // 2 never dismisses while a pad is present. Without a pad, any page other than
                    // 1 calls onStop. This also happens when the secure lock is enabled but no pad
                    // was built.
                    if (hasPasscode && (mPasscodeLockLayout != null || mPatternLockLayout != null)) {
                        if (position == 0) {
                            openPasscodeLock(false);
                        } else {
                            mPager.setCurrentItem(1, true);
                        }
                    } else {
                        screenLock.onStop(true);
                    }
                }
            }
        });
        // Mode 2 builds the pattern pad and mode 1 builds the passcode pad, each only when its
        // stored recovery value is non-empty. Any other case leaves the screen unsecured and gives
        // screenLock to the root view as its listener.
        int lockMode = LockSetting.getLock().getLockMode(false);
        if (lockMode == 2 && !LockSetting.getLock().getRecoveryPattern().isEmpty()) {
            isSecured = true;
            mPatternLockLayout = new PatternLockLayout(localizedContext);
            patternFrame.removeAllViews();
            patternFrame.addView(mPatternLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // The forgot request is forwarded only when screenLock is a ScreenLockImplAccess, with
            // false for pattern here and true for passcode below.
            mPatternLockLayout.setIOnPatternListener(LockSetting.getLock().getRecoveryPattern(), new PatternLockLayout.IOnPatternListener() {
                @Override
                public void onForgotPattern() {
                    if (screenLock instanceof ScreenLockImplAccess) {
                        ((ScreenLockImplAccess) screenLock).onForgetMode(false);
                    }
                }

                @Override
                public void onPatternSuccess(PatternLockLayout.Stage stage, List<LockPatternView.Cell> pattern) {
                    screenLock.onStop(true);
                }

                @Override
                public void onPatternWrong(PatternLockLayout.Stage stage) {
                    // Vibration happens only in the Unlock stage, but every wrong pattern counts
                    // toward the lockout.
                    if (stage == PatternLockLayout.Stage.Unlock) {
                        doVibration(100);
                    }
                    attempt++;
                    checkAttemptPattern();
                }
            });
            mPatternLockLayout.setViewPager(mPager);
            mPatternLockLayout.initView(PatternLockLayout.Stage.Unlock);
            mProtectionLayout.setVisibility(View.VISIBLE);
            mPatternLockLayout.loadTheme(li);
        } else if (lockMode == 1 && !LockSetting.getLock().getRecoveryPasscode().isEmpty()) {
            isSecured = true;
            mPasscodeLockLayout = new PasscodeLockLayout(localizedContext);
            patternFrame.removeAllViews();
            patternFrame.addView(mPasscodeLockLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mPasscodeLockLayout.loadForgot();
            mPasscodeLockLayout.reloadLock(LockSetting.getLock().isRandomKeyboardEnabled(false), li);

            mPasscodeLockLayout.setListener(new PasscodeLockLayout.IPasscodeListener() {

                @Override
                public void onForgotMode() {
                    if (screenLock instanceof ScreenLockImplAccess) {

                        ((ScreenLockImplAccess) screenLock).onForgetMode(true);
                    }
                }

                @Override
                public void onPasscodeSuccess(PasscodeLockLayout.MODE modeEnter) {
                    screenLock.onStop(true);
                }

                @Override
                public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
                    // Gives a 50 ms tick for each entered digit, only in verify mode.
                    if (mode == PasscodeLockLayout.MODE.MODE_VERIFY) {
                        doVibration(50);
                    }
                }

                // Cancelling drops any queued app launch and returns to the resting page.
                @Override
                public void onPasscodeCancel() {
                    screenLock.clearPendingIntent();
                    closeLock();
                }

                @Override
                public void onPasscodeWrong(PasscodeLockLayout.MODE modeEnter) {
                    if (modeEnter == PasscodeLockLayout.MODE.MODE_VERIFY) {
                        doVibration(100);
                    }
                    attempt++;
                    checkAttempt();
                }
            });
            // Starts in verify mode, with the stored digit count and passcode to check against.
            mPasscodeLockLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY, LockSetting.getLock().getRecoveryPasscodeDigit(), LockSetting.getLock().getRecoveryPasscode());
            mProtectionLayout.setVisibility(View.VISIBLE);
        } else {
            isSecured = false;
            view.setListener(screenLock);
        }
        notificationController.reset();

        View camera = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_camera);
        // Each click builds a one-shot PendingIntent whose request code is elapsedRealtime cast to
        // int, so separate clicks get separate codes. API 31+ requires an explicit mutability
        // flag, so FLAG_MUTABLE is added there. Any exception is swallowed, so the unlock step
        // below still runs.
        camera.setOnClickListener(v -> {
            try {
                Intent intent = getCameraIntent(service);
                if (intent != null) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pendingIntent = PendingIntent.getActivity(service,
                            (int) SystemClock.elapsedRealtime(),
                            intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                    (PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE)
                                    : PendingIntent.FLAG_ONE_SHOT);
                    screenLock.setNotificationClick(null, pendingIntent);
                }
            } catch (Exception ignored) {
            }
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                screenLock.onStop(true);
            }
        });

        bottom = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.bottom);
        mControlPanel = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.control_panel);
        handleLock = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.passcode_handler_open);
        handleCp = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.control_panel_handler_open);
        // The handle is shown only when the secure lock is enabled. INVISIBLE keeps its space in
        // the layout.
        handleLock.setVisibility(hasPasscode ? View.VISIBLE : View.INVISIBLE);
        handleLock.setOnClickListener(v -> {
            if (isSecured) {
                // Nothing happens when the pager is already on the pad page.
                if (mPager.getCurrentItem() != 0) {
                    openPasscodeLock(true);
                }
            }
        });
        handleCp.setOnClickListener(v -> {
            if (!panelLayout.isExpanded()) {
                panelLayout.expandPane();
            } else {
                panelLayout.collapsePane();
            }
        });


        mArgbEvaluator = new ArgbEvaluator();

        // The theme colours have defaults. The background colour is split into channels once, so
        // onPanelSlide can rebuild it with a scaled alpha.
        int controlBg = li.getColor("lock_control_bg", 0xFF0A45A8);
        int controlArrow = li.getColor("lock_control_arrow", 0xFFFFFFFF);

        int controlBgAlpha = Color.alpha(controlBg);
        int controlBgRed = Color.red(controlBg);
        int controlBgGreen = Color.green(controlBg);
        int controlBgBlue = Color.blue(controlBg);

        // A double tap locks the device only when the hosting service is a
        // CallAccessibilityService.
        mDynamicView.setDoubleTap(() -> {
            if (service instanceof CallAccessibilityService) {
                ((CallAccessibilityService) service).lockScreen();
            }
        });
        panelLayout.addPanelSlideListener(new PanelSlideListener() {
            @Override
            public void onPanelStateChanged(View panel, PanelState previousState, PanelState newState) {
                // When expanded, the blur is on and both paging and the camera are disabled. When
                // collapsed, paging and the camera come back, and the blur stays on only off page
                // 1. In any other state, such as dragging, paging is off.
                if (newState == PanelState.EXPANDED) {
                    mBlurView.setBlurEnabled(true);
                    mPager.setPagingEnabled(false);
                    camera.setEnabled(false);
                } else if (newState == PanelState.COLLAPSED) {
                    mPager.setPagingEnabled(true);
                    mBlurView.setBlurEnabled(mPager.getCurrentItem() != 1);
                    camera.setEnabled(true);
                } else {
                    mPager.setPagingEnabled(false);
                }
            }

            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // slideOffset runs from 0 when collapsed to 1 when expanded, and ratio equals
                // slideOffset. For example, 0.4 gives a background alpha of 255*0.4 = 102, blur
                // alpha 0.4, bottom alpha 0.6 and dynamic alpha max(0.25, 0.6) = 0.6. When fully
                // open, the dynamic content keeps its 0.25 floor.
                float slide = 1 - slideOffset;
                float ratio = 1 - slide;
                int argb = Color.argb((int) (controlBgAlpha * ratio), controlBgRed, controlBgGreen, controlBgBlue);
                mControlPanel.setBackgroundColor(argb);
                float dynamicAlpha = Math.max(0.25f, slide);
                updateHandleIcon(ratio, controlArrow);
                mBlurView.setAlpha(ratio);
                mDynamicView.setAlpha(dynamicAlpha);
                bottom.setAlpha(slide);
            }
        });


        // These static colours apply to every StateCheckBox, not only to this panel.
        if (li != null) {
            StateCheckBox.colorSelect = li.getColor("lock_control_enable", 0xFFFFFFFF);
            StateCheckBox.colorDeselect = li.getColor("lock_control_disable", Color.parseColor("#c8c8c9"));
        }

        // The control panel is set up before initThemes, which hands that same handler to
        // setTheme.
        ControlPanelHandler handler = new ControlPanelHandler();
        handler.init(service, mControlPanel, view, screenLock);
        initThemes(view, li, handler);
        dynamicHandler.onInit(service, view, li);

        View btnCalc = mControlPanel.findViewById(com.welrovan.smart.android.beta.widget.R.id.btn_control_calc);
        // Does nothing when no calculator app is found. Otherwise it queues the launch and unlocks
        // the same way as the camera button.
        btnCalc.setOnClickListener(v -> {
            PendingIntent intent = ControlPanelHandler.getCalcApp(service);
            if (intent == null) return;
            screenLock.setNotificationClick(null, intent);
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                screenLock.onStop(true);
            }
        });
        View btnClock = mControlPanel.findViewById(com.welrovan.smart.android.beta.widget.R.id.btn_control_clock);
        btnClock.setOnClickListener(v -> {
            PendingIntent intent = ControlPanelHandler.getClock(service);
            if (intent == null) return;
            screenLock.setNotificationClick(null, intent);
            if (isSecured) {
                openPasscodeLock(true);
            } else {
                screenLock.onStop(true);
            }
        });
        mUnlockBar.start();
        return view;
    }

    /**
     * Returns whether the panel was expanded, and collapses it as a side effect.
     */
    public boolean isControlPanelOpen() {
        if (panelLayout != null && panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            return true;
        }
        return false;
    }

    /**
     * Tries three sources in turn. First, the launch intent of the package that resolves the
     * still-image camera action. Second, ACTION_IMAGE_CAPTURE itself, or the launch intent of its
     * resolver. Last, the tagged "app_camera" intent from ControlPanelHandler.
     */
    private Intent getCameraIntent(Context context) {
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        try {
            PackageManager packageManager = context.getPackageManager();
            ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null) {
                List<ResolveInfo> infos = packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (!infos.isEmpty()) {
                    String pkgName = resolveInfo.activityInfo.packageName;
                    intent = packageManager.getLaunchIntentForPackage(pkgName);
                    // If no launch intent exists, intent becomes null and the second tier runs. If
                    // nothing resolves, intent is still the still-image intent, which is non-null.
                    // The second tier is then skipped, and that intent is returned as is.
                    if (intent != null) return intent;
                }
            }
        } catch (Exception exception) {
            intent = null;
            exception.printStackTrace();
        }
        if (intent == null) {
            try {
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                PackageManager packageManager = context.getPackageManager();
                if (intent.resolveActivity(packageManager) != null) {
                    return intent;
                }
                ResolveInfo resolveInfo = packageManager.resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
                if (resolveInfo != null && resolveInfo.activityInfo != null) {
                    List<ResolveInfo> infos = packageManager.queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY);
                    if (!infos.isEmpty()) {
                        // If nothing resolves here, intent stays the capture intent. The tag
                        // lookup is therefore reached only when intent ended up null.
                        intent = packageManager.getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                    }
                }
            } catch (Exception e) {
                intent = null;
                e.printStackTrace();
            }
        }
        if (intent != null) return intent;
        return ControlPanelHandler.getIntentByTag(context, "app_camera");
    }

    /**
     * Ratio 0 gives rotation 0 and a transparent tint. Ratio 1 gives -180 degrees and the full
     * arrow colour. Ratio 0.5 gives -90 degrees and a halfway ARGB blend. SRC_ATOP tints only the
     * icon's own pixels.
     */
    private void updateHandleIcon(float ratio, int arrowColor) {
        handleCp.setRotation(-180 * ratio);
        int argb = (int) mArgbEvaluator.evaluate(ratio, 0, arrowColor);
        handleCp.setColorFilter(argb, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Loads the wallpaper, slide background and avatar file on the IO thread, then applies them on
     * the main thread. A missing or recycled wallpaper, or an exception, falls back to the bundled
     * wallpaper and the default notification background colour. The panel theme and handle icons
     * are set synchronously right after the load is posted.
     */
    private void initThemes(View view, LockInterface li, ControlPanelHandler handler) {
        ImageView imageAvatar = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.image_avatar1);
        ImageView slideBackground = view.findViewById(com.welrovan.smart.android.beta.widget.R.id.slide_lock_bg);
        if (li == null) return;
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            try {
                Bitmap wallpaper = li.getWallpaper(localizedContext);
                Drawable slideBg = li.loadDrawable("slide_bg");
                // Glide skips both memory and disk caches for the avatar, so a replaced file shows
                // on the next load.
                File file = new File(view.getContext().getFilesDir(), "_avatar.png");
                boolean hasAvatar = file.exists();
                if (wallpaper == null || wallpaper.isRecycled()) {
                    BaseNotificationController.backgroundColor = 0xFF0A45A8;
                    wallpaper = BitmapFactory.decodeResource(localizedContext.getResources(), R.drawable.single_wallpaper);
                }
                final Bitmap finalWallpaper = wallpaper;
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (finalWallpaper != null && !finalWallpaper.isRecycled()) {
                        setImage(finalWallpaper);
                    }
                    if (slideBg != null && slideBackground != null)
                        slideBackground.setImageDrawable(slideBg);
                    if (hasAvatar) {
                        Glide.with(view.getContext())
                                .asBitmap()
                                .load(file)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .into(imageAvatar);
                    } else {
                        li.setImageDrawable(imageAvatar, "avatar", R.drawable.lock_profile_avatar);
                    }
                });
            } catch (Exception ignored) {
                BaseNotificationController.backgroundColor = 0xFF0A45A8;
                Bitmap bitmap = BitmapFactory.decodeResource(localizedContext.getResources(), R.drawable.single_wallpaper);
                // The fallback images are set on the main thread too.
                AppExecutors.INSTANCE.executeOnMainThread(() -> {
                    if (bitmap != null && !bitmap.isRecycled()) {
                        setImage(bitmap);
                    }
                    // Here the slide background is set even when the drawable is null.
                    Drawable slideBg = li.loadDrawable("slide_bg");
                    if (slideBackground != null) slideBackground.setImageDrawable(slideBg);
                    li.setImageDrawable(imageAvatar, "avatar", R.drawable.lock_profile_avatar);
                });
            }
        });
        handler.setTheme(mControlPanel, li);
        li.setImageDrawable(handleCp, "arrow", R.drawable.lock_arrow_open);
        li.setImageDrawable(handleLock, "lock", R.drawable.lock_open_lock);
    }

    /**
     * In AMOLED mode the wallpaper stays hidden. The blur view gets the same bitmap and starts
     * transparent until a scroll or the panel raises its alpha.
     */
    private void setImage(Bitmap bitmap) {
        if (bitmap == null) return;
        this.lockImage.setAlpha(isAmoled ? 0F : 1F);
        this.lockImage.setImageBitmap(bitmap);
        mBlurView.setBlurredView(bitmap);
        mBlurView.setAlpha(0F);
        mBlurView.invalidate();
    }

    /**
     * With the panel expanded, this collapses it and jumps to page 0 without animation. The
     * collapsed-state handler then enables the blur, because the page is not 1. Otherwise it
     * scrolls smoothly and enables the blur directly.
     */
    private void openPasscodeLock(boolean animate) {
        if (panelLayout.isExpanded()) {
            panelLayout.collapsePane();
            mPager.setCurrentItem(0, false);
        } else {
            mPager.setCurrentItem(0);
            mBlurView.setBlurEnabled(true);
        }
    }

    /**
     * Returns to the resting page with the blur off and the dynamic content fully opaque.
     */
    private void closeLock() {
        mPager.setCurrentItem(1);
        mBlurView.setBlurEnabled(false);
        mDynamicView.setAlpha(1F);
    }

    /**
     * Shared by both pad types. It is reset to 0 by initView and when a lockout ends.
     */
    private int attempt = 0;

    /**
     * From the second wrong entry on, the forgot option is enabled. The fifth wrong entry (attempt
     * 5 > 4) disables the pad, switches to MODE_WAIT and schedules the first countdown tick after
     * one second. Wrong entries during the lockout find startTime > 0 and change nothing.
     */
    private void checkAttempt() {
        if (attempt >= 2) {
            mPasscodeLockLayout.enableForgot();
        }
        if (attempt > 4) {
            if (startTime > 0) return;
            mPasscodeLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mPasscodeLockLayout.setNewMode(PasscodeLockLayout.MODE.MODE_WAIT);
            mHandler.removeCallbacks(mRunnable); // Remove  to avoid duplicate callbacks
            mHandler.postDelayed(mRunnable, 1000);
        }
    }

    /**
     * Follows the same thresholds as the passcode check, but moves the pattern pad to the Wait
     * stage after scheduling the countdown.
     */
    private void checkAttemptPattern() {
        if (attempt >= 2) {
            mPatternLockLayout.enableForgot();
        }
        if (attempt > 4) {
            if (startTime > 0) return;
            mPatternLockLayout.setEnable(false);
            startTime = System.currentTimeMillis();
            mHandler.removeCallbacks(mRunnable); // Remove  to avoid duplicate callbacks
            mHandler.postDelayed(mRunnable, 1000);
            mPatternLockLayout.updateStage(PatternLockLayout.Stage.Wait);
        }
    }

    /**
     * Does nothing before initView. Otherwise it restarts the shimmer and registers the dynamic
     * handler.
     */
    public void onScreenOn() {
        if (mUnlockBar != null && holderService != null) {
            Log.e("TAG", "onScreenOn");
            mUnlockBar.start();
            dynamicHandler.register(holderService);
        }
    }

    /**
     * Stops the shimmer, pushes a final time update and unregisters the handler. It then resets to
     * page 1 with paging on, the panel collapsed and no blur, so the next screen-on starts at
     * rest.
     */
    public void onScreenOff() {
        if (mUnlockBar != null && holderService != null) {
            Log.e("TAG", "onScreenOff");
            mUnlockBar.stop();
            dynamicHandler.handleTimeUpdate();
            dynamicHandler.unRegister(holderService);

            closeLock();
            mPager.setPagingEnabled(true);
            if (panelLayout.isExpanded()) panelLayout.collapsePane();
            mBlurView.setBlurEnabled(false);
        }
    }

    /**
     * Stops the shimmer and the dynamic handler without changing the pager or panel.
     */
    public void unregister() {
        if (mUnlockBar == null || holderService == null) return;
        mUnlockBar.stop();
        if (holderService != null) {
            dynamicHandler.unRegister(holderService);
        }
    }

    /**
     * Read by setImage, so a wallpaper that loads after the switch stays hidden in AMOLED mode.
     */
    private boolean isAmoled = false;

    /**
     * Hides the wallpaper at once, while onColorUI fades it back in over 300 ms.
     */
    public void onAmoledUI() {
        isAmoled = true;
        this.lockImage.setAlpha(0F);
        dynamicHandler.onAmoledUI();
    }

    public void onColorUI() {
        isAmoled = false;
        this.lockImage.animate().alpha(1F).setDuration(300)
                .start();
        dynamicHandler.onColorMode();
    }
}
