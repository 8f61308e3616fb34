/*
 * Robolectric tests of the settings screens, each opened through SettingsActivity with a row id as
 * a deep link. Each test clears the stores, opens the activity through SettingsTestSupport, and
 * finds the shown fragment with top. It then acts on the fragment's views or the latest dialog and
 * calls awaitWrites, so writes queued on the IO executor are done before AppSettings or
 * LockSetting is read. The helpers turn, tap and answerOk stand in for turning a picker's wheel,
 * tapping the screen, and a lock screen that returns RESULT_OK.
 */
package com.welrovan.smart.android.beta.settings.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.beta.R;
import com.welrovan.smart.android.beta.SharedValues;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LauncherAction;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.xw.repo.BubbleSeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.Locale;

/** The settings screens as the launcher opens them: SettingsActivity, then a row of the list. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        SettingsTestSupport.freshStores();
    }

    /**
     * The fragment currently in the content_settings container, which is the screen the row id
     * opened.
     */
    private static Fragment top(SettingsActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.content_settings);
    }

    @Test
    public void deepLinkOpensTheDrawerScreen() {
        // R.id.lin_app_drawer is the row's view id, passed as the extra that picks the screen.
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_app_drawer);
        assertTrue(top(a) instanceof AppDrawerFragment);
        // The title comes from another module's R class, and the activity title must match the
        // opened screen.
        assertEquals(context.getString(com.welrovan.smart.android.beta.snakegame.R.string.setting_title_app_drawer), a.getTitle().toString());
    }

    @Test
    public void gridDialogStoresRowsAndColumns() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_app_drawer);
        // Clicking the grid row opens an alert dialog that holds two number pickers.
        top(a).requireView().findViewById(R.id.lin_drawer_gridsize).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker rows = dialog.findViewById(R.id.custom_rows);
        NumberPicker cols = dialog.findViewById(R.id.custom_columns);
        // Rows are set to 6 and columns to 4. The subtitle reads columns X rows, so it becomes
        // 4X6.
        turn(rows, 6);
        turn(cols, 4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        SettingsTestSupport.awaitWrites();

        assertEquals(6, AppSettings.get().getDrawerRowCount());
        assertEquals(4, AppSettings.get().getDrawerColumnCount());
        TextView sub = top(a).requireView().findViewById(R.id.tv_sub_gridsize);
        assertEquals("4X6", sub.getText().toString());

        // Reset brings the drawer's live grid back to the base size too.
        top(a).requireView().findViewById(R.id.lin_drawer_gridsize).performClick();
        // The negative button is the reset. It is checked through SharedValues, whose live counts
        // must equal their base counts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        SettingsTestSupport.awaitWrites();
        assertEquals(SharedValues.mBaseAllAppsNumRows, SharedValues.allAppsNumRows);
        assertEquals(SharedValues.mBaseAllAppsNumCols, SharedValues.allAppsNumCols);
    }

    /** As a user turns the wheel: the value changes and the picker tells its listener. */
    private static void turn(NumberPicker picker, int value) {
        // setValue alone does not notify the listener, so the listener stored in the shadow is
        // called with the old and new values.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    @Test
    public void iconSizeStoresTheChosenSize() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_iconsize);
        BubbleSeekBar bar = top(a).requireView().findViewById(R.id.seek_icon_size);
        // A progress of 90 reads back as a modifier of 0.9. The reset button below returns it to
        // 1.0.
        bar.setProgress(90f);
        SettingsTestSupport.awaitWrites();
        assertEquals(0.9f, AppSettings.get().getIconSizeModifier(), 0.001f);

        top(a).requireView().findViewById(R.id.ib_reset_iconsize).performClick();
        SettingsTestSupport.awaitWrites();
        assertEquals(1.0f, AppSettings.get().getIconSizeModifier(), 0.001f);
    }

    @Test
    public void helpLanguageChangeStoresTheLocaleAndSettingsShowIt() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_help);
        // The language row opens a single-choice list. The item clicked is the index of "es" in
        // languages_locale, so the test depends on the list following that array's order.
        top(a).requireView().findViewById(R.id.lin_lang).performClick();
        SettingsTestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = dialog.getListView();
        String[] codes = context.getResources().getStringArray(R.array.languages_locale);
        int es = java.util.Arrays.asList(codes).indexOf("es");
        shadowOf(list).performItemClick(es);
        SettingsTestSupport.awaitWrites();

        // The choice is checked in two places: the localization library's stored language and
        // LockSetting's locale.
        Locale stored = LanguageSetting.getLanguage(context);
        assertNotNull(stored);
        assertEquals("es", stored.getLanguage());
        assertEquals("es", LockSetting.get().getLocale().getLanguage());
        // The settings come back in the chosen language.
        SettingsActivity again = SettingsTestSupport.open(context, R.id.lin_help);
        // A newly opened activity must have es as its first configured locale.
        assertEquals("es", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void displayAndGeneralScreensCoverTheListAndStoreTheirOption() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_display);
        View display = top(a).requireView();
        // A tap below the screen's row stays on the screen instead of opening a row of the list.
        tap(a, display.getWidth() / 2f, display.getHeight() * 0.8f);
        assertTrue(top(a) instanceof DisplayFragment);
        assertNull(shadowOf(a).getNextStartedActivity());
        display.findViewById(R.id.lin_display_left_page).performClick();
        SettingsTestSupport.awaitWrites();
        // After one click on the left-page row, the option must read false.
        assertFalse(AppSettings.get().isShowLeftPage());

        a = SettingsTestSupport.open(context, R.id.lin_general);
        // The 24-hour option is compared with its value before the click, because its starting
        // value is read with the context and is not fixed here.
        boolean was24 = AppSettings.get().is24Time(context);
        top(a).requireView().findViewById(R.id.lin_general_24_time).performClick();
        SettingsTestSupport.awaitWrites();
        assertEquals(!was24, AppSettings.get().is24Time(context));
    }

    private static void tap(Activity a, float x, float y) {
        // Both events share the down time t, and the up event is stamped 30 ms later. idle then
        // runs what the tap posted.
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y, 0);
        a.dispatchTouchEvent(down);
        a.dispatchTouchEvent(up);
        SettingsTestSupport.idle();
    }

    @Test
    public void homeTapRowStoresAndShowsTheChosenAction() throws Exception {
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_gesture);
        View screen = top(a).requireView();
        screen.findViewById(R.id.lin_gesture_home).performClick();
        // The list index used is the action constant itself, so the dialog's items must follow the
        // action numbers. The subtitle then shows names[ACTION_THEME] from action_gestures.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(LauncherAction.ACTION_THEME);
        SettingsTestSupport.awaitWrites();

        assertEquals(LauncherAction.ACTION_THEME, AppSettings.get().getGestureHomeAction());
        String[] names = context.getResources().getStringArray(com.welrovan.smart.android.beta.widget.R.array.action_gestures);
        assertEquals(names[LauncherAction.ACTION_THEME], ((TextView) screen.findViewById(R.id.tv_sub_gesture_home)).getText().toString());
    }

    @Test
    public void appLockSwitchFromPasscodeToANewPatternStoresThePatternMode() throws Exception {
        // The recovery passcode 1357 of length 4, app lock on, and mode 1 are written and waited
        // on, so the activity opens over stored values.
        AppSettings.init(context);
        LockSetting.init(context);
        AppSettings.get().setRecoveryPasscode("1357", 4);
        LockSetting.get().setAppLockEnabled(true);
        LockSetting.get().setLockMode(1, true);
        SettingsTestSupport.awaitWrites();
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_applock);
        answerOk(a); // the passcode that opens app lock

        top(a).requireView().findViewById(R.id.lin_applock_security_type).performClick();
        // In this dialog item 1 is the pattern. The switch then needs two lock screens in turn,
        // the current passcode and then the new pattern, before the mode reads 2.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(1); // Pattern
        answerOk(a); // the passcode again
        answerOk(a); // the new pattern
        SettingsTestSupport.awaitWrites();
        assertEquals(2, LockSetting.get().getLockMode(true));
    }

    @Test
    public void hiddenLockSwitchFromPasscodeToPatternAsksForThePasscodeFirst() throws Exception {
        AppSettings.init(context);
        LockSetting.init(context);
        AppSettings.get().setRecoveryPasscode("1357", 4);
        AppSettings.get().setRecoveryPattern("0124");
        LockSetting.get().setLockHiddenEnable(true);
        LockSetting.get().setLockMode(1, true);
        SettingsTestSupport.awaitWrites();
        SettingsActivity a = SettingsTestSupport.open(context, null);
        // LockHiddenFragment is added by hand because no row id is passed for it.
        a.getSupportFragmentManager().beginTransaction().add(R.id.content_settings, new LockHiddenFragment()).commitNow();

        top(a).requireView().findViewById(R.id.lin_lock_security_type).performClick();
        // In this dialog the pattern is item 2, not 1 as on the app lock screen.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(2); // Pattern
        SettingsTestSupport.awaitWrites();
        // Straight after the choice the mode is still 1. It changes only once the passcode screen
        // reports success.
        assertEquals(1, LockSetting.get().getLockMode(true));
        answerOk(a); // the passcode
        SettingsTestSupport.awaitWrites();
        assertEquals(2, LockSetting.get().getLockMode(true));
    }

    @Test
    public void lockerScreenFollowsTheAccessibilityServiceWithOneObserver() throws Exception {
        String service = "com.welrovan.smart.android.beta.applock.LockAccessibilityService";
        // The service is marked enabled in the secure setting and running in the activity manager
        // before the locker screen opens.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, context.getPackageName() + "/" + service);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(context, service);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_locker);
        Fragment f = top(a);
        // The view is made again, as when the screen comes back from the back stack.
        a.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        a.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        Uri key = Settings.Secure.getUriFor(Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // Exactly one observer on the enabled-services setting must remain after the view has been
        // made twice.
        assertEquals(1, shadowOf(context.getContentResolver()).getContentObservers(key).size());

        // The service is turned off: the lock box stays unticked and no permission is asked for.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // The list of enabled services is emptied, then notifyChange runs the registered observer
        // as a change to that setting would.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        context.getContentResolver().notifyChange(key, null);
        SettingsTestSupport.awaitWrites();
        // The checkbox must be unticked, and the shown-dialog count must be unchanged from before
        // the change.
        assertFalse(((CheckBox) f.requireView().findViewById(R.id.cb__lock_enable)).isChecked());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    /** The lock screen the settings started reports success. */
    private static void answerOk(SettingsActivity a) {
        // getNextStartedActivityForResult takes the request off the queue, so consecutive calls
        // answer consecutive lock screens in order. The result carries no data, and idle runs what
        // follows from it.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null);
        SettingsTestSupport.idle();
    }

    @Test
    public void permissionsListShowsADeniedAndAGrantedPermission() {
        // READ_CONTACTS is granted and READ_PHONE_STATE denied before opening, so the fragment
        // sees both states when it builds its rows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_CONTACTS");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_PHONE_STATE");
        SettingsActivity a = SettingsTestSupport.open(context, R.id.lin_permission);
        assertTrue(top(a) instanceof PermissionsCheckFragment);
        ViewGroup main = top(a).requireView().findViewById(R.id.lin_main);

        // Rows are found by their title text. The allowed mark must sit on the contacts row and
        // the denied mark on the phone row.
        assertEquals(R.drawable.ic_settings_allowed, checkIcon(main, com.welrovan.smart.android.beta.snakegame.R.string.permission_title_contact));
        assertEquals(R.drawable.ic_settings_denied_close, checkIcon(main, com.welrovan.smart.android.beta.snakegame.R.string.permission_title_phone));
    }

    /** The resource shown as the allowed/denied mark of the row with this title. */
    private int checkIcon(ViewGroup list, int titleRes) {
        String title = context.getString(titleRes);
        // Scans the direct children of lin_main. The first row whose title matches returns the
        // resource id its check drawable was created from.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.title_perm);
            if (title.contentEquals(t.getText())) {
                ImageView check = row.findViewById(R.id.image_check);
                return shadowOf(check.getDrawable()).getCreatedFromResId();
            }
        }
        // If no row has that title, the test fails with the title in the message.
        throw new AssertionError("no row " + title);
    }
}
