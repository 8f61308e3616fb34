/*
 * Wraps the app's stored preferences in typed getters and setters, one pair per setting, built on
 * the keyed get and set helpers inherited from AppSettingsBase. One shared instance is created
 * lazily from the application context by init or get(Context), and get() then returns it. Most
 * values are kept in this class's own store under string-resource keys or literal keys. The icon
 * pack and the lock-screen flag are handed to LockSetting instead, which the constructor prepares
 * along with SearchSettings. Callers must run init or get(Context) before get() and before the
 * lock-screen methods, which call LockSetting.get() directly.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;

import com.welrovan.smart.android.beta.snakegame.R;
import com.welrovan.smart.android.beta.utils.PermissionUtils;

import java.util.ArrayList;

public class AppSettings extends AppSettingsBase {
    /**
     * Literal keys for the icon and label size multipliers, read and written as floats by the
     * icon-size methods below rather than through string resources.
     */
    public final static String ICON_SIZE = "pref_icon_size";
    public final static String ICON_TEXT_SIZE = "pref_icon_text_size";
    /**
     * Shared instance; it stays null until init or get(Context) runs, so get() returns null before
     * then.
     */
    private static AppSettings _instance;

    /**
     * Chains to the two-argument constructor with useDefaultPrefs true, so LockSetting and
     * SearchSettings are initialized before the instance is handed out.
     */
    private AppSettings(Context context) {
        this(context, true);

        LockSetting.init(context);
        SearchSettings.get(context);
    }

    /**
     * Builds the base store from the context. LockSetting and SearchSettings are initialized only
     * when useDefaultPrefs is true, and later LockSetting.get() calls depend on that
     * initialization.
     */
    private AppSettings(Context context, boolean useDefaultPrefs) {
        super(context);

        if (useDefaultPrefs) {
            LockSetting.init(context);
            SearchSettings.get(context);
        }
    }

    /**
     * Creates the instance once, from the application context so the singleton keeps no reference
     * to an Activity; later calls ignore their argument and return the same object.
     */
    public static AppSettings init(Context context) {
        if (_instance == null) {
            _instance = new AppSettings(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Returns the instance without creating it, so it yields null if neither init nor get(Context)
     * has run yet.
     */
    public static AppSettings get() {
        return _instance;
    }

    /**
     * Same lazy creation as init, so either one can be the first call.
     */
    public static AppSettings get(Context context) {
        if (_instance == null) {
            _instance = new AppSettings(context.getApplicationContext());
        }
        return _instance;
    }

    /**
     * Epoch milliseconds written by setLastThemeChange, with 0 passed as the fallback for a change
     * never recorded.
     */
    public long getLastThemeChange() {
        return getLong("last_theme_change", 0);
    }

    public void setLastThemeChange() {
        setLong("last_theme_change", System.currentTimeMillis());
    }

    // Desktop Prefs
    public int getDesktopColumnCount() {
        // -1 is passed as the fallback, which keeps an unset count apart from any real column
        // count; the row count and the drawer counts below use the same convention.
        return getInt(R.string.pref_key__desktop_columns, -1);
    }

    public int getDesktopRowCount() {
        return getInt(R.string.pref_key__desktop_rows, -1);
    }

    public void setDesktopColumnCount(int count) {
        setInt(R.string.pref_key__desktop_columns, count);
    }

    public void setDesktopRowCount(int count) {
        setInt(R.string.pref_key__desktop_rows, count);
    }

    public void setPagerSortOrder(int order) {
        setInt(R.string.pref_key__pager_order, order);
    }

    public int getPagerSortOrder() {
        return getInt(R.string.pref_key__pager_order, 0);
    }

    public void setPagerRememberPosition(boolean remember) {
        setBool(R.string.pref_key__drawer_remember_position, remember);
    }

    public boolean getPagerRememberPosition() {
        return getBool(R.string.pref_key__drawer_remember_position, false);
    }

    public boolean isDesktopShowLabel() {
        return getBool(R.string.pref_key__desktop_show_label, true);
    }

    public boolean isDesktopTwoLineLabel() {
        return getBool(R.string.pref_key__desktop_two_line_label, false);
    }

    public boolean isDrawerTwoLineLabel() {
        return getBool(R.string.pref_key__drawer_two_line_label, false);
    }

    public void setDrawerTwoLineLabel(boolean doubleLine) {
        setBool(R.string.pref_key__drawer_two_line_label, doubleLine);
    }


    public boolean canShowBadgeCounter() {
        return getBool(R.string.pref_key__show_badge_counter, true);
    }

    public void setShowBadgeCounter(boolean value) {
        setBool(R.string.pref_key__show_badge_counter, value);
    }

    public boolean isDesktopWeatherInfo() {
        return getBool(R.string.pref_key__desktop_show_weather, true);
    }

    public void setDesktopWeatherInfo(boolean value) {
        setBool(R.string.pref_key__desktop_show_weather, value);
    }

    public boolean isDesktopWidgetInfo() {
        return getBool(R.string.pref_key__desktop_show_widget, true);
    }

    public void setDesktopWidgetInfo(boolean value) {
        setBool(R.string.pref_key__desktop_show_widget, value);
    }

    public void setDesktopShowLabel(boolean showDesktopLabel) {
        setBool(R.string.pref_key__desktop_show_label, showDesktopLabel);
    }

    public void setDesktopTwoLineLabel(boolean twoLineLabel) {
        setBool(R.string.pref_key__desktop_two_line_label, twoLineLabel);
    }

    /**
     * Reads the same key as isDesktopShowLabel, and the setter below writes it too, so the folder
     * label and desktop label settings are one stored value.
     */
    public boolean isDesktopFolderShowLabel() {
        return getBool(R.string.pref_key__desktop_show_label, true);
    }

    public void setDesktopShowFolderLabel(boolean showDesktopLabel) {
        setBool(R.string.pref_key__desktop_show_label, showDesktopLabel);
    }

    public boolean getSearchBarEnable() {
        return getBool(R.string.pref_key__search_bar_enable, true);
    }

    /**
     * The fallback comes from the caller, so each call site decides which page id counts as home
     * when none is stored.
     */
    public long getDesktopHomeId(long defId) {
        return getLong(R.string.pref_key__desktop_home_id, defId);
    }

    public void setDesktopHomeId(long homeId) {
        setLong(R.string.pref_key__desktop_home_id, homeId);
    }

    public String getDesktopEffect() {
        return getString(R.string.pref_key__desktop_transition, "carousel");
    }
    
    public void setDesktopEffect(String effect) {
        setString(R.string.pref_key__desktop_transition, effect);
    }

    public int getDesktopFolderColor() {
        // Fallback 0xFFFFFFFF is opaque white.
        return getInt(R.string.pref_key__desktop_folder_color, 0xFFFFFFFF);
    }

    /**
     * No key of its own: folder labels take the drawer label color, whose fallback is 0xFF444444.
     */
    public int getFolderLabelColor() {
        return getDrawerLabelColor();
    }

    // Drawer Prefs
    public int getDrawerColumnCount() {
        return getInt(R.string.pref_key__drawer_columns, -1);
    }

    public int getDrawerRowCount() {
        return getInt(R.string.pref_key__drawer_rows, -1);
    }

    public void setDrawerColumnCount(int count) {
        setInt(R.string.pref_key__drawer_columns, count);
    }

    public void setDrawerRowCount(int count) {
        setInt(R.string.pref_key__drawer_rows, count);
    }

    public int getDrawerStyle() {
        // Stored as the enum's int value with Pager's value 1 as the fallback;
        // DrawerType.getModeForValue turns the int back into an enum.
        return getInt(R.string.pref_key__drawer_style, DrawerType.Pager.getValue());
    }

    public void setDrawerStyle(DrawerType style) {
        setInt(R.string.pref_key__drawer_style, style.getValue());
    }

    public boolean isDrawerShowIndicator() {
        return getBool(R.string.pref_key__drawer_show_position_indicator, true);
    }

    public boolean isDesktopShowIndicator() {
        return getBool(R.string.pref_key__desktop_show_position_indicator, true);
    }

    public void setDesktopShowIndicator(boolean showDesktopIndicator) {
        setBool(R.string.pref_key__desktop_show_position_indicator, showDesktopIndicator);
    }

    public boolean isDrawerShowLabel() {
        return getBool(R.string.pref_key__drawer_show_label, true);
    }

    public void setDrawerShowLabel(boolean showDrawerLabel) {
        setBool(R.string.pref_key__drawer_show_label, showDrawerLabel);
    }

    public int getDrawerBackgroundColor() {
        return getInt(R.string.pref_key__drawer_background_color, 0);
    }

    public int getDrawerCardColor() {
        // The stored alpha is discarded and replaced by 255. For example, a stored 0x80FF0000 is
        // returned as 0xFFFF0000, while getDrawerCardColorAlpha reports the 0x80 (128) separately.
        int color = getInt(R.string.pref_key__drawer_card_color, 0xFFFFFFFF);
        return Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
    }

    public int getDrawerWidgetCardColor() {
        // Same key as getDrawerCardColor, but with a fallback of opaque black instead of white, so
        // with nothing stored the inverted result is opaque white.
        int color = getInt(R.string.pref_key__drawer_card_color, 0xFF000000);
        // Inverts each RGB channel at full opacity; for example, 0xFF336699 becomes 0xFFCC9966.
        return Color.argb(255, 255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color));
    }

    public int getDrawerCardColorAlpha() {
        // Only the alpha channel, 0 to 255; with nothing stored, the fallback white gives 255.
        return Color.alpha(getInt(R.string.pref_key__drawer_card_color, 0xFFFFFFFF));
    }

    public int getDrawerLabelColor() {
        return getInt(R.string.pref_key__drawer_label_color, 0xFF444444);
    }

    public boolean isGestureFeedback() {
        return getBool(R.string.pref_key__gesture_feedback, true);
    }

    public void setGestureFeedback(boolean feedback) {
        setBool(R.string.pref_key__gesture_feedback, feedback);
    }

    public int getGestureDoubleTap() {
        // Gesture values are LauncherAction codes, and each gesture passes its own default action
        // as the fallback.
        return getInt(R.string.pref_key__gesture_double_tap, LauncherAction.ACTION_SHOWMENU);
    }

    public int getGestureHomeAction() {
        return getInt(R.string.pref_key__gesture_home_action, LauncherAction.ACTION_NONE);
    }

    public void setGestureHomeAction(int action) {
        setInt(R.string.pref_key__gesture_home_action, action);
    }

    public int getGestureSwipeUp() {
        return getInt(R.string.pref_key__gesture_swipe_up, LauncherAction.ACTION_SHOWAPPS);
    }

    public int getGestureSwipeUp2() {
        return getInt(R.string.pref_key__gesture_swipe_up2, LauncherAction.ACTION_NONE);
    }

    public int getGestureSwipeDown() {
        return getInt(R.string.pref_key__gesture_swipe_down, LauncherAction.ACTION_NOTIFICATION);
    }

    public int getGestureSwipeDown2() {
        return getInt(R.string.pref_key__gesture_swipe_down2, LauncherAction.ACTION_NOTIFICATION_SWITCH);
    }

    public int getGesturePinch() {
        return getInt(R.string.pref_key__gesture_pinch, LauncherAction.ACTION_NONE);
    }

    public int getGestureUnpinch() {
        return getInt(R.string.pref_key__gesture_unpinch, LauncherAction.ACTION_NONE);
    }

    public void setGestureDoubleTap(int value) {
        setInt(R.string.pref_key__gesture_double_tap, value);
    }

    public void setGestureSwipeUp(int value) {
        setInt(R.string.pref_key__gesture_swipe_up, value);
    }

    public void setGestureSwipeUp2(int value) {
        setInt(R.string.pref_key__gesture_swipe_up2, value);
    }

    public void setGestureSwipeDown(int value) {
        setInt(R.string.pref_key__gesture_swipe_down, value);
    }

    public void setGestureSwipeDown2(int value) {
        setInt(R.string.pref_key__gesture_swipe_down2, value);
    }

    public void setGesturePinch(int value) {
        setInt(R.string.pref_key__gesture_pinch, value);
    }

    public void setGestureUnpinch(int value) {
        setInt(R.string.pref_key__gesture_unpinch, value);
    }


    public String getPagerScreenTransition() {
        return getString(R.string.pref_key__drawer_transition, "cube-out");
    }

    public void setPagerScreenTransition(String effect) {
        setString(R.string.pref_key__drawer_transition, effect);
    }

    public String getIconPack() {
        // setIconPack stores the pack in LockSetting, so it is read back from there.
        LockSetting.init(_context);
        return LockSetting.get().getIconPack();
    }

    public void setIconPack(String pkg, String type) {
        LockSetting.init(_context);
        LockSetting.get().setIconPack(pkg, type);
    }

    public void setIconPack(String pkg) {
        // The single-argument form records the pack with type "package".
        setIconPack(pkg, "package");
    }

    public ArrayList<String> getHiddenAppsList() {
        // Hidden apps are kept as a list of strings under one key, replaced as a whole by
        // setHiddenAppsList.
        return getStringList(R.string.pref_key__hidden_apps);
    }

    public void setHiddenAppsList(ArrayList<String> hiddenApps) {
        setStringList(R.string.pref_key__hidden_apps, hiddenApps);
    }

    public void setSearchBarEnabled(boolean state) {
        setBool(R.string.pref_key__search_bar_enable, state);
    }

    public boolean isShowLeftPage() {
        return getBool(R.string.pref_key__show_left_page, true);
    }

    public void setShowLeftPage(boolean value) {
        setBool(R.string.pref_key__show_left_page, value);
    }

    public boolean is24Time(Context context) {
        // The fallback follows the device's 24-hour setting through DateFormat.is24HourFormat, so
        // until set24Time stores a choice, the clock follows the system setting.
        return getBool(R.string.pref_key__clock_is24, DateFormat.is24HourFormat(context));
    }

    public void set24Time(boolean is24) {
        setBool(R.string.pref_key__clock_is24, is24);
    }

    public void setIconSizeModifier(float iconModifier) {
        setFloat(ICON_SIZE, iconModifier);
    }

    public float getIconSizeModifier() {
        // Fallback 1.0f when no multiplier has been stored; the text size getter below uses the
        // same fallback.
        return getFloat(ICON_SIZE, 1.0f);
    }

    public float getIconTextSizeModifier() {
        return getFloat(ICON_TEXT_SIZE, 1.0f);
    }

    public void setIconTextSizeModifier(float iconTextModifier) {
        setFloat(ICON_TEXT_SIZE, iconTextModifier);
    }

    public void setDesktopBooster(boolean value) {
        setBool(R.string.pref_key__desktop_show_booster, value);
    }

    public boolean canAddBooster() {
        return getBool(R.string.pref_key__desktop_show_booster, true);
    }


    public void setLockDesktop(boolean value) {
        setBool(R.string.pref_key__desktop_lock, value);
    }

    public boolean isDesktopLocked() {
        return getBool(R.string.pref_key__desktop_lock, false);
    }

    public boolean addIconToHomeScreen() {
        // Like the settings below, this uses a literal key instead of a string resource, so the
        // key text must match exactly in both the getter and the setter.
        return getBool("pref_add_icon_to_home", true);
    }

    public void setAddIconToHomeScreen(boolean value) {
        setBool("pref_add_icon_to_home", value);
    }

    public boolean usePhysicsArrowAnimation() {
        return getBool("pref_physical_animation", true);
    }

    public void setUsePhysicsArrowAnimation(boolean value) {
        setBool("pref_physical_animation", value);
    }

    public boolean isTransparentNavigationOnAddDrawer() {
        return getBool("pref_transparent_navigation_bar", true);
    }

    public void setTransparentNavigationOnAddDrawer(boolean value) {
        setBool("pref_transparent_navigation_bar", value);
    }

    public boolean useTwoLineLabels() {
        return getBool("pref_use_two_line_labels", false);
    }

    public void setTwoLineLabels(boolean value) {
        setBool("pref_use_two_line_labels", value);
    }

    public void setAnalytics(boolean value) {
        setBool("pref_key__send_analytics", value);
    }

    public boolean getAnalytics() {
        return getBool("pref_key__send_analytics", true);
    }

    public void setCrash(boolean value) {
        setBool("pref_key__send_crash", value);
    }

    public boolean getCrash() {
        return getBool("pref_key__send_crash", true);
    }

    public String getRecoveryPattern() {
        return getString("pref_pattern_hide", "");
    }

    public void setRecoveryPattern(String value) {
        setString("pref_pattern_hide", value);
    }

    public void setRecoveryPasscodeDigit(int digit) {
        setInt("pref_passcode_digit_hide", digit);
    }

    public int getRecoveryPasscodeDigit() {
        // The passcode length, with a fallback of 4; it decides which passcode key
        // getRecoveryPasscode() reads.
        return getInt("pref_passcode_digit_hide", 4);
    }

    public String getRecoveryPasscode() {
        // The key includes the current length, so each length keeps its own passcode. With length
        // 4, this reads "pref_hide_passcode_4"; changing the length switches to another stored
        // entry without clearing the old one.
        return getString("pref_hide_passcode_" + getRecoveryPasscodeDigit(), "");
    }

    public String getRecoveryPasscode(int digit) {
        return getString("pref_hide_passcode_" + digit, "");
    }

    /**
     * Writes under the length given by the caller, not the stored length, so a later
     * getRecoveryPasscode() finds this value only if setRecoveryPasscodeDigit is given the same
     * length.
     */
    public void setRecoveryPasscode(String value, int digit) {
        setString("pref_hide_passcode_" + digit, value);
    }
    

    public int getVerticalDrawerHorizontalMargin() {
        // Fixed values, not stored preferences; the class has no setter for either margin.
        return 8;
    }

    public int getVerticalDrawerVerticalMargin() {
        return 16;
    }

  public boolean isLockScreenEnable() {
      // The permission is checked on every read. When the permission is missing, the stored flag
      // is also reset to false, so it stays off after the permission returns until
      // setLockScreenEnable(true) runs again.
      if (!PermissionUtils.canDrawLock(_context)) {
          LockSetting.get().setBool("_pref_lockscreen_enabled", false);
          return false;
      }
        return LockSetting.get().getBool("_pref_lockscreen_enabled", false);
    }

    public void setLockScreenEnable(boolean enable) {
        // Enabling is silently ignored without the draw permission and leaves the stored flag as
        // it was; disabling is always written.
        if (enable && !PermissionUtils.canDrawLock(_context)) {
            return;
        }
        LockSetting.get().setBool("_pref_lockscreen_enabled", enable);
    }

    public boolean showPredictionApps() {
        return getBool(R.string.pref_key__show_prediction_app, true);
    }
    public void setShowPredictionApps(boolean show) {
        setBool(R.string.pref_key__show_prediction_app, show);
    }

    public boolean hideHiddenAppInSearch() {
        return getBool("hide_hidden_app_in_search", true);
    }

    public void setHiddenAppInSearch(boolean hide) {
        setBool("hide_hidden_app_in_search", hide);
    }

    public String getIconPackOnly() {
        // Delegates to getIconPack, so it also reads through LockSetting.
        return getIconPack();
    }

    /**
     * Maps each drawer style to the int that setDrawerStyle stores: Drawer is 0 and Pager is 1.
     */
    public enum DrawerType {

        Drawer(0),
        Pager(1);

        private final int mValue;

        DrawerType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

        /**
         * Searches the values in order. An unknown int such as 5 falls back to Drawer (0), unlike
         * getDrawerStyle, whose fallback is Pager's value 1.
         */
        public static DrawerType getModeForValue(int value) {
            for (DrawerType mode : DrawerType.values()) {
                if (mode.getValue() == value) {
                    return mode;
                }
            }
            return Drawer;
        }
    }
}
