/*
 * Typed accessors over the "lock_settings" preference store, reached through one of two lazily
 * created singletons, each a separate LockSetting over the same store name. Most lock options come
 * in pairs chosen by an isHide flag, which selects a distinct key for the hidden-mode copy of the
 * same setting. Every setter hands its write to the base class, which applies it on a background
 * thread, so a getter called right after a setter may still return the previous value. Reads go
 * through the base class lookup and fall back to the default given here.
 */
package com.welrovan.smart.android.beta.settings;

import android.content.Context;
import android.util.Log;

import com.akexorcist.localizationactivity.core.LanguageSetting;
import com.welrovan.smart.android.beta.settings.db.AppSettingsBaseDB;
import com.welrovan.smart.android.beta.settings.db.UserPreferenceProvider;
import com.welrovan.smart.android.beta.snakegame.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LockSetting extends AppSettingsBaseDB
{
  /**
   * Created by init and never replaced; get returns null until init has run.
   */
  private static LockSetting _instance;
  /**
   * Created by initLock and replaced by reInitLock, so callers holding an earlier reference keep
   * using that older object.
   */
  private static LockSetting _lockInstance;

  public static LockSetting getLock()
  {
    return _lockInstance;
  }

  public static LockSetting get()
  {
    return _instance;
  }

  public static void init(Context mContext)
  {
    // Only the first call creates the instance; later calls ignore their context.
    if (_instance == null)
    {
      _instance = new LockSetting(mContext);
    }
  }

  public static void initLock(Context mContext)
  {
    if (_lockInstance == null)
    {
      _lockInstance = new LockSetting(mContext);
    }
  }

  public static void reInitLock(Context mContext)
  {
    // Unlike initLock, this always builds a new object, even when one already exists.
    _lockInstance = new LockSetting(mContext);
  }

  private LockSetting(Context context)
  {
    // Both singletons pass this name, so they read and write the same keys.
    super(context, "lock_settings");
  }

  public boolean isVibrationEnabled(boolean isHide)
  {
    // isHide true reads "hide__pref_vibration", false reads "_pref_vibration"; either key counts
    // as enabled when nothing is stored.
    return getBool(isHide ? "hide__pref_vibration" : "_pref_vibration", true);
  }

  public boolean isLockScreenEnablePref()
  {
    return  getBool("_pref_lockscreen_enabled", false);
  }

  public void setVibrationEnabled(boolean isHide, boolean value)
  {
    setBool(isHide ? "hide__pref_vibration" : "_pref_vibration", value);
  }

  public void setLockMode(int value, boolean isHide)
  {
    // The write is queued and not awaited; use the overload with a callback when later code
    // depends on the stored mode.
    setInt(isHide ? "hide_pref_lock_mode" : "_pref_lock_mode", value);
  }


  /**
   * onComplete runs on the main thread after the write attempt, whether or not the write
   * succeeded.
   */
  public void setLockMode(int value, boolean isHide, Runnable onComplete)
  {
    setInt(isHide ? "hide_pref_lock_mode" : "_pref_lock_mode", value, onComplete);
  }

  public int getLockMode(boolean isHide)
  {
    // 0 is the default and, through isSecLockEnabled, means no lock for the non-hidden mode.
    return getInt(isHide ? "hide_pref_lock_mode" : "_pref_lock_mode", 0);
  }

  public boolean isRandomKeyboardEnabled(boolean isHide)
  {
    return getBool(isHide ? "hide_pref_random_keyboard_enabled" : "_pref_random_keyboard_enabled",
        false);
  }

  public void setRandomKeyboardEnabled(boolean value, boolean hide)
  {
    setBool(hide ? "hide_pref_random_keyboard_enabled" : "_pref_random_keyboard_enabled",
        value);
  }

  public boolean isPatternHidden(boolean isHide)
  {
    return getBool(isHide ? "hide_pref_pattern_hidden" : "_pref_pattern_hidden", false);
  }

  public void setPatternHidden(boolean value, boolean isHide)
  {
    setBool(isHide ? "hide_pref_pattern_hidden" : "_pref_pattern_hidden", value);
  }


  public void setNotificationEnabled(boolean value)
  {
    setBool("_pref_notification_enabled", value);
  }


  public boolean isNotificationEnabled()
  {
    return getBool("_pref_notification_enabled", false);
  }

  public void setNotificationHideEnabled(boolean value){
    setBool("_pref_notification_hide_sensitive", value);
  }

  public boolean isNotificationMusicOnlyEnabled(){
    return getBool("_pref_notification_music_only", false);
  }

  public void setNotificationMusicOnlyEnabled(boolean value){
    setBool("_pref_notification_music_only", value);
  }

  public boolean isLockAmoledEnabled(){
    return getBool("_pref_lock_amoled", false);
  }

  public void setLockAmoledEnabled(boolean value){
    setBool("_pref_lock_amoled", value);
  }



  public boolean isNotificationHideEnabled(){
    return getBool("_pref_notification_hide_sensitive", false);
  }


  public boolean isFingerprintEnabled()
  {
    return getBool("_pref_fingerprint_enabled", false);
  }

  public void setFingerprintEnabled(boolean value)
  {
    setBool("_pref_fingerprint_enabled", value);
  }


  public boolean isLockHiddenEnabled()
  {
    return getBool("_pref_lock_hidden", false);
  }

  public void setLockHiddenEnable(boolean value)
  {
    setBool("_pref_lock_hidden", value);
  }


  public void setNotificationOnGoingEnabled(boolean value)
  {
    setBool("_pref_notification_ongoing_enabled", value);
  }

  public boolean isAppLockEnabled()
  {
    return getBool("_pref_applock_enabled", false);
  }
  public void setAppLockEnabled(boolean value)
  {
    setBool("_pref_applock_enabled", value);
  }

  public boolean isNotificationOnGoingEnabled()
  {
    return getBool("_pref_notification_ongoing_enabled", false);
  }

  public boolean isSecLockEnabled()
  {
    // Only the non-hidden lock mode counts: a mode of 1 makes this true, while 0 or a negative
    // mode makes it false.
    return getLockMode(false) > 0;
  }

  public void setNotificationBackgroundColor(int color)
  {
    setInt("notification_bgcolor", color);
  }

  public int getNotificationBackgroundColor(int color)
  {
    // The argument is the fallback returned when no color is stored, not a color to store.
    return getInt("notification_bgcolor", color);
  }

  public String getRecoveryPattern()
  {
    return getString("pref_pattern", "");
  }

  public void setRecoveryPattern(String pattern)
  {
    setString("pref_pattern", pattern);
  }


  public Context getLocaleContext()
  {
    // Resolving the locale can persist a default language as a side effect.
    Locale locale = getLocale();


    return UserPreferenceProvider.getLocalizedContext(locale, _context);

  }

  public Locale getLocale(){
    String language = getString("locale_language", null);

    try
    {
      if (language != null)
      {
        // Only the language is restored, so a stored "fr" gives a Locale with no country.
        return new Locale(language);
      }
      // No stored language yet: persist the default one
      Locale config = LanguageSetting.getDefaultLanguage(_context);
      // The write is asynchronous; the default is returned directly rather than read back.
      setLocale(config.getLanguage());
      return config;
    }
    catch (Exception e)
    {
      // Any failure, including in the default-language lookup, yields the device default without
      // storing it.
      return Locale.getDefault();
    }

  }

  public void setLocale(String language){
    setString("locale_language", language);
  }

  public void setRecoveryPasscodeDigit(int digit)
  {
    setInt("pref_passcode_digit", digit);
  }

  public int getRecoveryPasscodeDigit()
  {
    // Four digits is assumed when no length has been stored.
    return getInt("pref_passcode_digit", 4);
  }

  public String getRecoveryPasscode()
  {
    // The key embeds the digit count, so with 4 digits the passcode is read from
    // "pref_passcode_4"; each length keeps its own passcode.
    return getString("pref_passcode_" + getRecoveryPasscodeDigit(), "");
  }

  public String getRecoveryPasscode(int digit)
  {
    return getString("pref_passcode_" + digit, "");
  }

  public void setRecoveryPasscode(String passcode, int digit)
  {
    setString("pref_passcode_" + digit, passcode);
  }

  public String getIconPack()
  {

    // The key comes from a string resource, which the base class turns into key text first.
    return getString(R.string.pref_key__icon_pack, "com.welrovan.smart.android.beta");
  }

  public String getIconPackType(){
    return getString(R.string.pref_key__icon_pack_type ,"package" );
  }

  public void setIconPack(String iconPack, String type)
  {
    Log.d("setIconPack:",iconPack + " type:" + type);
    // Pack and type are queued as two separate writes, so they are not updated together.
    setString(R.string.pref_key__icon_pack, iconPack);
    setString(R.string.pref_key__icon_pack_type, type);
  }

  public boolean isBlockedNotification()
  {
    return getBool("blocked_notification", false);
  }

  public void setBlockNotification(boolean value)
  {
    setBool("blocked_notification", value);
  }

  public boolean isPackageLocked(String name)
  {
    for (String pkg : getLockedApps())
    {
      // Entries match by prefix: a stored "com.example.app" counts as locked for the name
      // "com.example". Entries that are blank after trimming are skipped.
      if (!pkg.trim().isEmpty() && pkg.trim().startsWith(name))
      {
        return true;
      }
    }
    return false;
  }

  public void setLockedApps(List<String> lockedApps){
    List<String> nonBlankApps = new ArrayList<>();
    for(String pkg: lockedApps){
      // Blank entries are dropped, and kept entries are stored untrimmed.
      if(!pkg.trim().isEmpty()){
        nonBlankApps.add(pkg);
      }
    }
    // A list left empty here is stored as an empty string, which getLockedApps reads back as an
    // empty list.
    setStringList("locked_apps", nonBlankApps);
  }
  public List<String> getLockedApps(){


    return getStringList("locked_apps");
  }

  public void clearPasscode()
  {
    // Only the passcode for the current digit count is cleared; passcodes saved under other
    // lengths stay. Setting the mode to 0 then makes isSecLockEnabled false.
    setString("pref_passcode_" + getRecoveryPasscodeDigit(), "");
    setLockMode(0, false);
  }
}
