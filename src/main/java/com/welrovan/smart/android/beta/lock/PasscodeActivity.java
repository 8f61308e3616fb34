/*
 * Shows a passcode screen that creates, verifies, changes or unlocks with a recovery passcode;
 * onCreate picks the mode from the intent extras and from whether a passcode is already stored.
 * onCreate also sets the flags createNew, isForHidden, unlockScreen and showResetOption. The
 * PasscodeLockLayout listener, the biometric callback and onActivityResult read those flags later,
 * so the result they report depends on how the activity was started. Resetting needs a biometric
 * prompt or device credential confirmation, and success switches the layout to create mode. The
 * screen also keeps a profile avatar at _avatar.png in the app files directory, picked through a
 * chooser and cropped by ProfileCropActivity.
 */
package com.welrovan.smart.android.beta.lock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.welrovan.smart.android.beta.blur.ProfileCropActivity;
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLockLayout;
import com.welrovan.smart.android.beta.settings.AppSettings;
import com.welrovan.smart.android.beta.settings.LockSetting;
import com.welrovan.smart.android.beta.settings.ThemeSettings;
import com.welrovan.smart.android.beta.theme.LockInterface;
import com.welrovan.smart.android.beta.theme.api.AppExecutors;
import com.welrovan.smart.android.beta.theme.blur.BlurKit;
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils;

import java.io.File;
import java.util.concurrent.Executor;

public class PasscodeActivity extends LocalizationFragmentActivity {

  /**
   * Request code for the automatic unlock that onCreate starts for the hidden-unlock case;
   * onActivityResult acts on it only while unlockScreen is set.
   */
  @SuppressWarnings("UnusedDeclaration")
  private static final int CODE_AUTHENTICATION_UNLOCK = 242;
  /**
   * Request code used by the reset menu item; a RESULT_OK under it in onActivityResult puts the
   * layout into create mode.
   */
  private static final int CODE_AUTHENTICATION_VERIFICATION = 241;

  private PasscodeLockLayout mPasscodeLayout;

  /**
   * When true, a successful verify switches the layout to create mode instead of finishing the
   * activity.
   */
  private boolean createNew = false;
  private boolean showResetOption = false;
  /**
   * Set from the presence of the "hide" extra; it selects which settings store supplies the
   * recovery passcode and the vibration setting.
   */
  private boolean isForHidden = false;
  /**
   * True only for verifying a hidden passcode without createNew. It makes a biometric success
   * finish with RESULT_OK instead of entering create mode, picks the unlock prompt strings and
   * triggers the blurred background.
   */
  private boolean unlockScreen = false;
  /**
   * True only when BiometricManager reports BIOMETRIC_SUCCESS; any other status, such as no
   * enrolled biometrics, returns false.
   */
  public static boolean hasFingerMode(Context context) {
    return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
  }
  /**
   * Only the presence of "hide" is checked later, so its value is irrelevant; the non-hidden
   * intent carries no extras.
   */
  public static Intent getIntent(Activity context, boolean forHidden) {
    if (forHidden) {
      return new Intent(context, PasscodeActivity.class).putExtra("hide", true);
    } else {
      return new Intent(context, PasscodeActivity.class);
    }
  }
  /**
   * Finishes without calling setResult, so the caller receives RESULT_CANCELED.
   */
  public void onBackPressed(View view) {
    finish();
  }
  /**
   * The reset item's visibility follows showResetOption, so every change to that flag needs
   * invalidateOptionsMenu() before it shows.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItem = menu.findItem(com.welrovan.smart.android.beta.widget.R.id.reset_lock);
    if (menuItem!=null) {
      menuItem.setTitle(com.welrovan.smart.android.beta.snakegame.R.string.menu_reset_passcode);
      menuItem.setVisible(showResetOption);
    }
    return super.onPrepareOptionsMenu(menu);
  }
  /**
   * True when initLock has some way to confirm the user, biometric or a secure keyguard; onCreate
   * uses it to decide whether the reset item is shown.
   */
  boolean isSecured() {
    BiometricManager biometricManager = BiometricManager.from(PasscodeActivity.this);
    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
      return true;
    }else {
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      return keyguardManager.isKeyguardSecure();
    }
  }
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(com.welrovan.smart.android.beta.widget.R.menu.menu_reset_lock, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for every item, so even items other than reset count as handled.
    if (item.getItemId() == com.welrovan.smart.android.beta.widget.R.id.reset_lock) {
      initLock(CODE_AUTHENTICATION_VERIFICATION);
    }
    return true;
  }
  /**
   * Prefers a biometric prompt, whose result arrives in the callback and ignores requestCode.
   * Otherwise it falls back to the keyguard credential screen, whose result returns to
   * onActivityResult under requestCode. With neither available nothing is shown.
   */
  private void initLock(int requestCode) {
    BiometricManager biometricManager = BiometricManager.from(PasscodeActivity.this);
    if (biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
      Executor executor = ContextCompat.getMainExecutor(PasscodeActivity.this);
      BiometricPrompt biometricPrompt = new BiometricPrompt(PasscodeActivity.this, executor, getAuthenticationCallback());
      biometricPrompt.authenticate(buildBiometricPrompt());
    } else {
      KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
      if (keyguardManager.isKeyguardSecure()){
        Intent intent = keyguardManager.createConfirmDeviceCredentialIntent(getString(com.welrovan.smart.android.beta.snakegame.R.string.reset_lock_title_passcode), getString(com.welrovan.smart.android.beta.snakegame.R.string.reset_lock_msg_passcode));
        startActivityForResult(intent, requestCode);
      }
    }
  }
  /**
   * The unlockScreen flag chooses between unlock and reset wording for title and description.
   */
  private BiometricPrompt.PromptInfo buildBiometricPrompt() {
    return new BiometricPrompt.PromptInfo.Builder()
      .setTitle(getString(unlockScreen ? com.welrovan.smart.android.beta.snakegame.R.string.fp_applock_title_unlock: com.welrovan.smart.android.beta.snakegame.R.string.reset_lock_title_passcode))
      .setDescription(getString(unlockScreen ? com.welrovan.smart.android.beta.snakegame.R.string.fp_applock_msg_unlock : com.welrovan.smart.android.beta.snakegame.R.string.reset_lock_msg_passcode))
      .setNegativeButtonText(getString(com.welrovan.smart.android.beta.snakegame.R.string.btn_cancel))
      .build();
  }
  /**
   * Error and failure only call super, so cancelling or a rejected finger leaves the passcode pad
   * usable as the fallback.
   */
  private BiometricPrompt.AuthenticationCallback getAuthenticationCallback() {
    return new BiometricPrompt.AuthenticationCallback() {
      private static final String TAG = "Biometric";

      @Override
      public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
      }

      @Override
      public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        if (unlockScreen) {
          setResult(Activity.RESULT_OK);
          finish();
        } else {
          mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
          setTitle(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create);
        }
      }

      @Override
      public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
      }
    };
  }
  @Override
  protected void onStart() {
    super.onStart();
  }
  /**
   * Returns early when vibration is disabled for the current (hidden or normal) setting. On O and
   * later it uses a one-shot VibrationEffect at default amplitude; on older versions it uses
   * vibrate(long).
   */
  public void doVibration(long duration) {
    if (!LockSetting.get().isVibrationEnabled(isForHidden)) {
      return;
    }
    Vibrator vibrator;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      vibrator = this.getSystemService(Vibrator.class);
    } else {
      vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
    }
    if (vibrator.hasVibrator()) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
      } else {
        vibrator.vibrate(duration);
      }
    }
  }
  /**
   * Wrong entries vibrate for 100 ms and each entered dot for 50 ms.
   */
  private final PasscodeLockLayout.IPasscodeListener mListener = new PasscodeLockLayout.IPasscodeListener() {
    @Override public void onPasscodeWrong(PasscodeLockLayout.MODE mode) {
      doVibration(100);
    }

    @Override public void onPasscodeSuccess(PasscodeLockLayout.MODE mode) {
      // A verify success with createNew means the old passcode was proven, so the layout moves to
      // create. For example, an intent carrying length 6 leads to switchToCreateMode(6).
      if (createNew && mode == PasscodeLockLayout.MODE.MODE_VERIFY) {
        setTitle(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create);

        if (length > 0) mPasscodeLayout.switchToCreateMode(length);
        else mPasscodeLayout.switchToCreateMode();
      } else {
        // A positive length means the activity was started with the "length" extra, which is
        // echoed back in the result intent.
        if (length > 0) {
          Intent intent = new Intent();
          intent.putExtra("length", length);
          setResult(Activity.RESULT_OK, intent);
          finish();
        } else {
          setResult(Activity.RESULT_OK);
          finish();
        }
      }
    }

    // Cancel reports RESULT_CANCELED so the caller can tell it apart from success.
    @Override public void onPasscodeCancel() {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }

    @Override public void onForgotMode() { }

    @Override public void onPasscodeDot(PasscodeLockLayout.MODE mode) {
      doVibration(50);
    }
  };

  /**
   * -1 means no "length" extra was given; if the extra is present without an int value, onCreate
   * reads 4.
   */
  int length = -1;
  @Override protected void onCreate(Bundle savedInstanceState) {
    // The theme is applied before super.onCreate and setContentView so the inflated layout uses
    // the dark or light style.
    updateThemeMode(ThemeUtils.isDark);
    setTheme(ThemeUtils.isDark ? com.welrovan.smart.android.beta.theme.R.style.LockApp_Dark : com.welrovan.smart.android.beta.theme.R.style.LockApp_Light);
    super.onCreate(savedInstanceState);

    setContentView(com.welrovan.smart.android.beta.widget.R.layout.activity_passcode);

    mPasscodeLayout = findViewById(com.welrovan.smart.android.beta.widget.R.id.passlock_layout);
    // Must be read before setForHidden and before the stored passcode is looked up, since both
    // depend on it.
    isForHidden = getIntent().hasExtra("hide");
    mPasscodeLayout.setForHidden(isForHidden);
    mPasscodeLayout.setListener(mListener);

    initUserImage();

    // The "length" path always verifies first and then creates. It returns early, skipping the
    // stored-passcode lookup, the unlock setup and the blurred background below.
    if (getIntent().hasExtra("length")) {
      length = getIntent().getIntExtra("length", 4);

      createNew = true;
      mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY);
      setTitle(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create);
      showResetOption = isSecured();
      invalidateOptionsMenu();
      return;
    }
    String stored = isForHidden ? AppSettings.get().getRecoveryPasscode() : LockSetting.get().getRecoveryPasscode();
    // With no stored passcode there is nothing to verify or reset, so the screen goes straight to
    // create mode and hides reset.
    if (stored == null || stored.isEmpty()) {
      mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
      setTitle(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create);
      showResetOption = false;
      createNew = true;
    } else {
      // With a stored passcode, "verify_n_create" decides between a change flow (verify, then
      // create) and a plain verify.
      if (getIntent().hasExtra("verify_n_create")) {
        createNew = getIntent().getBooleanExtra("verify_n_create", false);
      }
      mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY);
      showResetOption = isSecured();
      setTitle(createNew ? com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_change : com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_verify_);
      // Plain hidden verify acts as an unlock screen: reset is hidden. The biometric prompt opens
      // automatically only when biometrics are available and the fingerprint setting is on;
      // otherwise the user types the passcode.
      if (!createNew && isForHidden) {
        showResetOption = false;
        unlockScreen = true;
        if (PasscodeActivity.hasFingerMode(this)) {
          if (LockSetting.get().isFingerprintEnabled()) {
            initLock(CODE_AUTHENTICATION_UNLOCK);
          }
        }
      }
    }
    // Rebuilds the menu now that showResetOption is final for this path.
    invalidateOptionsMenu();


    if (unlockScreen) {
      if (getSupportActionBar() != null) getSupportActionBar().hide();

      // Blur the lock wallpaper off the main thread, then apply it on the main thread
      AppExecutors.INSTANCE.executeOnIoThread(() -> {
        LockInterface lockPack = ThemeSettings.get(getApplicationContext()).getLockPack();
        Bitmap bitmap = lockPack.getWallpaper(getApplicationContext());
        // Without a wallpaper the task stops, so the layout is not reloaded with the lock pack
        // either.
        if (bitmap == null) return;
        Drawable drawable = BlurKit.toBlurDrawable(getApplicationContext(), bitmap, 24);
        AppExecutors.INSTANCE.executeOnMainThread(() -> {
          // The activity may have finished while the blur ran, so views are touched only if it is
          // still alive.
          if (!PasscodeActivity.this.isFinishing() && !PasscodeActivity.this.isDestroyed()) {
            mPasscodeLayout.reloadLock(LockSetting.get().isRandomKeyboardEnabled(true), lockPack);
            if (drawable != null) findViewById(com.welrovan.smart.android.beta.widget.R.id.main_bg).setBackground(drawable);
          }
        });
      });
    }
  }
  /**
   * Both Glide caches are skipped, so reloading after a crop or removal reads the file again
   * rather than a cached bitmap for the same path.
   */
  private void initUserImage() {
    ImageView cover = findViewById(com.welrovan.smart.android.beta.widget.R.id.image_avatar);
    File file = new File(getFilesDir(), "_avatar.png");
    if(file.exists()){
      Glide.with(this).asBitmap()
        .load(file)
        .diskCacheStrategy(DiskCacheStrategy.NONE)
        .skipMemoryCache(true).fitCenter().into(cover);
    } else {
      cover.setImageResource(com.welrovan.smart.android.beta.snakegame.R.drawable.lock_profile_avatar);
    }
  }
  /**
   * An existing avatar offers change (id 2) or remove (id 3); with no avatar the picker opens
   * directly.
   */
  public void onProfileClick(View v) {
    final File avatar = new File(getFilesDir(), "_avatar.png");
    PopupMenu popupMenu = new PopupMenu(this, v);
    if(avatar.exists()){
      popupMenu.getMenu().add(0, 2, 2, "Change Photo");
      popupMenu.getMenu().add(0, 3, 3, "Remove Photo");

      popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
          if(menuItem.getItemId()==2){
            pickImage();
          }else if(menuItem.getItemId()==3){
            try {
              // Deletion failures are swallowed; initUserImage then shows the default avatar if
              // the file is gone.
              if(avatar.exists()) avatar.delete();
            }catch (Exception ignored){}
            initUserImage();
          }
          return false;
        }
      });

      popupMenu.show();
    }else {
      pickImage();
    }
  }
  /**
   * Request code 1 is matched in onActivityResult, which forwards the picked image to cropping.
   */
  private void pickImage() {
    Intent intent = new Intent();
    intent.setType("image/*");
    intent.setAction(Intent.ACTION_GET_CONTENT);
    startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
  }
  @SuppressWarnings("UnusedDeclaration")
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Credential results other than RESULT_OK leave the screen unchanged, so the user stays on the
    // passcode pad.
    if (CODE_AUTHENTICATION_UNLOCK == requestCode) {
      if (resultCode == Activity.RESULT_OK && unlockScreen) {
        setResult(Activity.RESULT_OK);
        finish();
      }
    } else if (CODE_AUTHENTICATION_VERIFICATION == requestCode) {
      if (resultCode == Activity.RESULT_OK) {
        mPasscodeLayout.init(PasscodeLockLayout.MODE.MODE_CREATE);
        setTitle(com.welrovan.smart.android.beta.snakegame.R.string.passcode_title_create);
      }
    }
    else if(requestCode == 1 && resultCode==RESULT_OK && data != null && data.getData() != null) {
      // The picked image is cropped to the avatar; its RESULT_OK (3) reloads the avatar.
      startActivityForResult(new Intent(this, ProfileCropActivity.class).setData(data.getData()), 3);
    }
    else if(requestCode == 3 && resultCode==RESULT_OK) {
      // Reloads the avatar from _avatar.png once cropping reports RESULT_OK.
      initUserImage();
    }
  }
}
