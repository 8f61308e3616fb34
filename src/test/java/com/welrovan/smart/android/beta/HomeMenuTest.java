/*
 * Drives a started home activity through its option menu, drawer-style toggle, transition effects,
 * smart-folder placement, boost action, start-up prompts and tap gestures. Each test checks the
 * stored settings, launcher states, toasts, dialogs or started intents that result. The local
 * startHome marks first launch done before starting. Steps that post work are followed by settle
 * so asserts see finished results. Desktop contents are read from the background data model's
 * items rather than from views.
 */
package com.welrovan.smart.android.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.launcher3.LauncherSettings;
import com.android.launcher3.LauncherState;
import com.android.launcher3.R;
import com.android.launcher3.model.data.FolderInfo;
import com.android.launcher3.model.data.ItemInfo;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.ui.SettingsActivity;
import com.welrovan.smart.android.beta.settings.ui.ThemesActivity;
import com.welrovan.smart.androidx.utils.AddFolderItemsTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The option menu, drawer style, effects, smart folders and gestures of home. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperManagerTestShadow.class)
public class HomeMenuTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcessState(context);
    }

    private Launcher startHome() throws Exception {
        CoreTestSupport.setOnboardingDone(context);
        return (Launcher) CoreTestSupport.startHome(context);
    }

    @Test
    public void longPressOpensMenuAndThemesButtonStartsThemes() throws Exception {
        Launcher home = startHome();
        // The coordinates are where the long press landed. The settle lets the change to
        // OPTION_MENU finish before it is checked.
        home.showDefaultOptions(10f, 10f);
        CoreTestSupport.settle();
        assertTrue(home.isInState(LauncherState.OPTION_MENU));
        assertEquals(View.VISIBLE, home.findViewById(R.id.option_view).getVisibility());

        // One click both returns home to NORMAL and starts ThemesActivity. getNextStartedActivity
        // takes the oldest start not yet read.
        home.findViewById(R.id.theme_button).performClick();
        CoreTestSupport.settle();
        assertTrue(home.isInState(LauncherState.NORMAL));
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void drawerStyleToggleStoresPagerOrDrawer() throws Exception {
        Launcher home = startHome();
        // Pager is the stored style on a fresh start, and each click on drawer_mode flips between
        // Pager and Drawer.
        assertEquals(AppSettings.DrawerType.Pager.getValue(), AppSettings.get().getDrawerStyle());
        home.findViewById(R.id.drawer_mode).performClick();
        CoreTestSupport.settle(); // settings are written on the disk thread
        assertEquals(AppSettings.DrawerType.Drawer.getValue(), AppSettings.get().getDrawerStyle());
        home.findViewById(R.id.drawer_mode).performClick();
        CoreTestSupport.settle();
        assertEquals(AppSettings.DrawerType.Pager.getValue(), AppSettings.get().getDrawerStyle());
    }

    @Test
    public void pickingAnEffectStoresIt() throws Exception {
        Launcher home = startHome();
        home.showDefaultOptions(10f, 10f);
        CoreTestSupport.settle();
        home.findViewById(R.id.desktop_effect_button).performClick();
        CoreTestSupport.settle();
        assertTrue(home.isInState(LauncherState.EDIT_MODE));

        RecyclerView effects = home.findViewById(R.id.recycler_view_effects);
        // The strip is measured 3000 wide and 300 high so items bind up to cube-in's position.
        // findViewHolderForAdapterPosition returns null for a position that is not laid out.
        effects.measure(View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        effects.layout(0, 0, 3000, 300);
        String[] values = context.getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.transition_effect_values);
        // The position is found by value in transition_effect_values, so the test follows that
        // array's order. A missing value gives -1, and the lookup then returns null.
        int cubeIn = java.util.Arrays.asList(values).indexOf("cube-in");
        effects.findViewHolderForAdapterPosition(cubeIn).itemView.performClick();
        CoreTestSupport.settle();
        assertEquals("cube-in", AppSettings.get().getDesktopEffect());
    }

    @Test
    public void smartFoldersPlacedOnce() throws Exception {
        // Two games and one maps app are installed. The category with two apps becomes one folder,
        // titled Games, holding both apps. The lone maps app stays a plain desktop icon.
        CoreTestSupport.installApp(context, "com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME);
        CoreTestSupport.installApp(context, "com.example.golf", "Golf", ApplicationInfo.CATEGORY_GAME);
        CoreTestSupport.installApp(context, "com.example.maps", "Maps", ApplicationInfo.CATEGORY_MAPS);
        Launcher home = startHome();
        List<FolderInfo> folders = desktopFolders(home);
        assertEquals(1, folders.size());
        assertEquals("Games", String.valueOf(folders.get(0).title));
        assertEquals(2, folders.get(0).contents.size());
        // The only app of its category is placed as a plain icon.
        assertTrue(desktopTitles(home).contains("Maps"));

        // A second load does not add them again.
        AddFolderItemsTask.loadSmartFoldersIfNotLoaded(context, home.getModel());
        CoreTestSupport.settle();
        assertEquals(1, desktopFolders(home).size());
    }

    @Test
    public void iconsInsteadOfFoldersWhenFoldersOff() throws Exception {
        CoreTestSupport.installApp(context, "com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME);
        CoreTestSupport.installApp(context, "com.example.golf", "Golf", ApplicationInfo.CATEGORY_GAME);
        // What onboarding stores when its folder box is unchecked.
        context.getSharedPreferences("smart_folder", Context.MODE_PRIVATE).edit().putBoolean("folder_added", true).commit();
        Launcher home = startHome();
        // With folder_added already true, loading places no folder, and both games land on the
        // desktop as plain icons.
        assertEquals(0, desktopFolders(home).size());
        List<String> titles = desktopTitles(home);
        assertTrue(titles.toString(), titles.contains("Chess") && titles.contains("Golf"));
    }

    @Test
    public void boostToastsTwiceThenShowsTheResultOnline() throws Exception {
        Launcher home = startHome();
        // The toast count is taken as a baseline, since starting home may already have shown
        // toasts.
        int shown = ShadowToast.shownToastCount();
        for (int i = 0; i < 2; i++) {
            // The first two boosts each show a toast and no result frame. The third shows no toast
            // and makes booster_frame visible with a non-empty result.
            home.boost("Test");
            CoreTestSupport.settle();
        }
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        View frame = home.findViewById(R.id.booster_frame);
        // Null is accepted because the frame may not exist before the first result.
        assertTrue(frame == null || frame.getVisibility() != View.VISIBLE);

        home.boost("Test");
        CoreTestSupport.settle();
        assertEquals(shown + 2, ShadowToast.shownToastCount());
        frame = home.findViewById(R.id.booster_frame);
        assertEquals(View.VISIBLE, frame.getVisibility());
        TextView result = frame.findViewById(com.welrovan.smart.android.beta.R.id.boost_result);
        assertTrue(String.valueOf(result.getText()).length() > 0);
    }

    @Test
    public void afterLoadingItAsksForNotificationsThenOffersTheLockScreen() throws Exception {
        Launcher home = startHome();
        // Robolectric records permission requests; the first permission requested on start must be
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // Notifications allowed, lock screen off, last start over 120 hours ago.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The time is 121 × 3600 × 1000 = 435,600,000 ms before now, which is just past 120 hours.
        context.getSharedPreferences("UserConfig", Context.MODE_PRIVATE).edit()
                .putLong("last_launch_time", System.currentTimeMillis() - 121L * 3600 * 1000).commit();
        Launcher again = startHome();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer != null && offer.isShowing());
        // Pressing OK on the offer is what starts SettingsActivity, read from the second home.
        offer.findViewById(com.welrovan.smart.android.beta.R.id.dialog_ok).performClick();
        Intent started = shadowOf(again).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void doubleTapRunsItsAction() throws Exception {
        Launcher home = startHome();
        // The write is settled before tapping so the new double-tap action is in effect.
        AppSettings.get().setGestureDoubleTap(LauncherAction.ACTION_THEME);
        CoreTestSupport.settle();
        View layer = home.getDragLayer();
        // Only what the taps start counts, not what home asked for while starting.
        shadowOf(home).clearNextStartedActivities();
        long t = SystemClock.uptimeMillis();
        // The taps are 100 ms apart and each lasts 30 ms, at the drag layer's centre. No settle
        // runs between them, so the looper clock does not move and split them apart.
        tap(layer, t);
        tap(layer, t + 100);
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ThemesActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void doubleTapWithTheDefaultActionOpensTheMenuAndASingleTapRunsItsOwn() throws Exception {
        Launcher home = startHome();
        // The single tap is mapped to show all apps, while the double tap keeps its default, which
        // opens the menu.
        AppSettings.get().setGestureHomeAction(LauncherAction.ACTION_SHOWAPPS);
        // Opened and closed once, so the hidden menu keeps its size over the home screen.
        home.showDefaultOptions(10f, 10f);
        CoreTestSupport.settle();
        home.onBackPressed();
        CoreTestSupport.settle();
        doubleTap(home.getDragLayer());
        CoreTestSupport.settle();
        // The second tap's release does not reach the menu's backdrop, whose tap closes it.
        assertTrue(home.isInState(LauncherState.OPTION_MENU));
        assertEquals(View.VISIBLE, home.findViewById(R.id.option_view).getVisibility());

        // The menu is closed again, so the single tap lands on the home screen and runs
        // ACTION_SHOWAPPS, which reaches ALL_APPS.
        home.onBackPressed();
        CoreTestSupport.settle();
        tap(home.getDragLayer(), SystemClock.uptimeMillis());
        CoreTestSupport.settle();
        assertTrue(home.isInState(LauncherState.ALL_APPS));
    }

    @Test
    public void gestureFeedbackVibratesWhenAGestureRunsItsAction() throws Exception {
        Launcher home = startHome(); // gesture feedback is on by default
        doubleTap(home.getDragLayer());
        // Vibration is checked straight after the taps, with no settle in between.
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
    }

    private static void doubleTap(View v) {
        long t = SystemClock.uptimeMillis();
        tap(v, t);
        tap(v, t + 100);
    }

    /** A tap at the middle of v, on the views it shows there. */
    private static void tap(View v, long time) {
        // The tap point is the view's centre: a 1080 by 1920 view gives x = 540 and y = 960. A
        // view not yet laid out has size 0 and is tapped at 0,0.
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(time, time + 30, MotionEvent.ACTION_UP, x, y, 0);
        v.dispatchTouchEvent(down);
        v.dispatchTouchEvent(up);
        // Both events go back to the pool only after dispatch, so they must not be used after
        // this.
        down.recycle();
        up.recycle();
    }

    private static List<String> desktopTitles(Launcher home) {
        List<String> titles = new ArrayList<>();
        for (ItemInfo item : home.getModel().getBgDataModel().itemsIdMap) {
            // Only items whose container is the desktop count, which leaves out dock icons and the
            // apps inside folders.
            if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) titles.add(String.valueOf(item.title));
        }
        return titles;
    }

    private static List<FolderInfo> desktopFolders(Launcher home) {
        List<FolderInfo> folders = new ArrayList<>();
        for (ItemInfo item : home.getModel().getBgDataModel().itemsIdMap) {
            // Both checks are needed, because a FolderInfo test alone would also match folders
            // outside the desktop.
            if (item instanceof FolderInfo && item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                folders.add((FolderInfo) item);
            }
        }
        return folders;
    }
}
