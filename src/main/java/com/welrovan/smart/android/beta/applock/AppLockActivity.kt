/*
 * Locks an app behind the passcode or pattern chosen in LockSetting and finishes with RESULT_OK on
 * a correct entry or RESULT_CANCELED on back or cancel. onCreate shows the matching layout, wires
 * its listener, and may start a biometric unlock prompt right away. The forgot button checks the
 * device credential through BiometricPrompt, or through the keyguard confirm intent whose result
 * comes back in onActivityResult. A successful check moves the shown layout into create or draw so
 * a new lock can be set. The two request codes pick the prompt text and callback, and route
 * keyguard results.
 */
package com.welrovan.smart.android.beta.applock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.android.launcher3.LauncherAppState
import com.android.launcher3.util.ComponentKey
import com.welrovan.smart.android.beta.R
import com.welrovan.smart.android.beta.lock.pattern.LockPatternUtils
import com.welrovan.smart.android.beta.lock.pattern.LockPatternView
import com.welrovan.smart.android.beta.screenlock.widget.PasscodeLockLayout
import com.welrovan.smart.android.beta.screenlock.widget.PatternLockLayout
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.settings.ThemeSettings
import com.welrovan.smart.android.beta.snakegame.R as SnakeR
import com.welrovan.smart.android.beta.theme.LockInterface
import com.welrovan.smart.android.beta.theme.R as ThemeR
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.blur.BlurKit
import com.welrovan.smart.androidx.themepack.ThemeFactory

class AppLockActivity : LocalizationFragmentActivity() {
    /**
     * Set only in onCreate for mode 1, and only after a theme lock was found; the reset paths
     * null-check it because the other mode leaves it unset.
     */
    private var mPasscodeLayout : PasscodeLockLayout? = null
    private var mPatternLayout : PatternLockLayout? = null

     /**
      * Takes a View so it can act as a click handler, and cancels just like the back key.
      */
     fun onBackPressed(v: View?) {
        onCancel()
    }

    override fun onBackPressed() {
        onCancel()
    }

    private val mPasscodeListener: PasscodeLockLayout.IPasscodeListener =
        object : PasscodeLockLayout.IPasscodeListener {
            override fun onForgotMode() {}
            // A wrong passcode gets a 100 ms buzz, longer than the 50 ms per dot, so the two can
            // be told apart; both are skipped when vibration is off.
            override fun onPasscodeWrong(mode: PasscodeLockLayout.MODE) {
                doVibration(100)
            }
             // Verify and confirm-after-create both finish the activity with RESULT_OK.
             override fun onPasscodeSuccess(mode: PasscodeLockLayout.MODE) {
                 if (mode == PasscodeLockLayout.MODE.MODE_CONFIRM) {
                     onSuccess()
                 } else {
                     onSuccess()
                }
            }

            override fun onPasscodeCancel() {
                onCancel()
            }

            override fun onPasscodeDot(mode: PasscodeLockLayout.MODE) {
                doVibration(50)
            }
        }

    private val mPatternListener: PatternLockLayout.IOnPatternListener =
        object : PatternLockLayout.IOnPatternListener {
            override fun onPatternSuccess(
                stage: PatternLockLayout.Stage,
                pattern: List<LockPatternView.Cell>
            ) {
                // Unlock means the drawn pattern matched the stored one. ConfirmCorrect means a
                // new pattern was drawn twice after a reset. Any other stage is ignored here.
                if (stage == PatternLockLayout.Stage.Unlock) {
                    onSuccess()
                } else if (stage == PatternLockLayout.Stage.ConfirmCorrect){
                    // The SHA-1 string is saved as recoveryPattern, the same value onCreate passes
                    // to setIOnPatternListener for later unlocks.
                    val code: String = LockPatternUtils.patternToSha1(pattern)
                    AppSettings.get().recoveryPattern = code
                    onSuccess()
                }
            }

            override fun onPatternWrong(stage: PatternLockLayout.Stage) {
            }

            override fun onForgotPattern() {}
        }

    /**
     * Decides whether the forgot button is shown. It is true if a device credential can
     * authenticate, otherwise it falls back to whether the keyguard is secure.
     */
    private fun isSecured() : Boolean {
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) ==  BiometricManager.BIOMETRIC_SUCCESS) {
            return true
        }
        val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
        return km.isKeyguardSecure
    }

    /**
     * requestCode picks both the callback and the prompt text. If DEVICE_CREDENTIAL is usable, an
     * in-app prompt is used. Otherwise the keyguard confirm screen is started and its result
     * arrives in onActivityResult with the same code. With neither, nothing happens and the lock
     * stays.
     */
    private fun initLock(requestCode: Int) {
        if (BiometricManager.from(this).canAuthenticate(BiometricManager.Authenticators.DEVICE_CREDENTIAL) == BiometricManager.BIOMETRIC_SUCCESS) {
            val exec = ContextCompat.getMainExecutor(this)
            val biometricPrompt = BiometricPrompt(this, exec,
                if (requestCode == CODE_AUTHENTICATION_UNLOCK)
                    authenticationCallback
                else
                    authenticationResetCallback)
            biometricPrompt.authenticate(buildBiometricPrompt(requestCode))
        } else {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager
            // The confirm intent is only built when a secure keyguard exists, so a device without
            // one does nothing on tap.
            if (km.isKeyguardSecure) {
                val intent = km.createConfirmDeviceCredentialIntent(
                        getString(SnakeR.string.reset_lock_title_passcode),
                        getString(SnakeR.string.reset_lock_msg_passcode)
                )
                startActivityForResult(intent, requestCode)
            }
        }
    }

    private fun buildBiometricPrompt(requestCode: Int) : BiometricPrompt.PromptInfo {
        // For unlock, the unlock strings are shown plus a cancel button. Any other code gets the
        // reset-passcode strings. Confirmation is required, so a passive biometric match still
        // waits for a tap.
        val builder = BiometricPrompt.PromptInfo.Builder()
                .setTitle(if (requestCode == CODE_AUTHENTICATION_UNLOCK) getString(SnakeR.string.fp_applock_title_unlock) else getString(SnakeR.string.reset_lock_title_passcode))
                .setDescription(if (requestCode == CODE_AUTHENTICATION_UNLOCK) getString(SnakeR.string.fp_applock_msg_unlock) else getString(SnakeR.string.reset_lock_msg_passcode))
                .setConfirmationRequired(true)
        // "Forgot" was let in by a usable device credential, so the prompt must accept it too (a
        // device with only a PIN has no biometrics); such a prompt takes no negative button.
        if (requestCode == CODE_AUTHENTICATION_UNLOCK) {
            builder.setNegativeButtonText(getString(SnakeR.string.btn_cancel))
        } else {
            builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL)
        }
        return builder.build()
    }

    /**
     * Used for the forgot flow. On success the activity stays open: mode 1 switches the passcode
     * layout to create, and mode 2 restarts the pattern at Draw, as onActivityResult does for the
     * keyguard path.
     */
    private val authenticationResetCallback: BiometricPrompt.AuthenticationCallback
        /**
         * The getter builds a fresh callback object on each access; it holds no state of its own.
         */
        private get() = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val mode: Int = LockSetting.get().getLockMode(true)
                // 1 = passcode lock, 2 = pattern lock
                when (mode) {
                    1 -> {
                        if (mPasscodeLayout != null) {
                            mPasscodeLayout!!.setNewMode(PasscodeLockLayout.MODE.MODE_CREATE)
                        }
                    }
                    2 -> if (mPatternLayout != null) {
                        mPatternLayout!!.initView(PatternLockLayout.Stage.Draw)
                    }
                }
            }
        }

    private val authenticationCallback: BiometricPrompt.AuthenticationCallback
        /**
         * Only success is overridden, so a dismissed or failed prompt just leaves the passcode or
         * pattern screen in place.
         */
        private get() = object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                onSuccess()
            }
        }

    override fun onStart() {
        super.onStart()
        // Zero animations on both entry and exit, so the lock screen appears and vanishes without
        // a transition; in finish this must follow super.finish().
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * value is in milliseconds. Nothing happens when the setting is off or the device has no
     * vibrator. API 26+ uses a one-shot effect at default amplitude, and older APIs use
     * vibrate(long).
     */
    fun doVibration(value: Long) {
        if (!LockSetting.get().isVibrationEnabled(true)) {
            return
        }
        var vibrator: Vibrator? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            vibrator = getSystemService(Vibrator::class.java)
        } else {
            vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator?
        }
        if (vibrator != null && vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(value, VibrationEffect.DEFAULT_AMPLITUDE))
            } else {
                vibrator.vibrate(value)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up; a non-light pack gets the dark style.
        setTheme(
            if (!ThemeSettings.get(applicationContext).getPack().isLight)
                ThemeR.style.LockApp_Dark
            else
                ThemeR.style.LockApp_Light
        )
        super.onCreate(savedInstanceState)
        // Initialised before any LockSetting.get() call below.
        LockSetting.init(applicationContext)
        setContentView(R.layout.activity_applock)
        val mode: Int = LockSetting.get().getLockMode(true)
        val btnForgot = findViewById<Button>(R.id.btn_forgot_applock)
        btnForgot.visibility = if (isSecured()) VISIBLE else GONE
        // 1 = passcode lock, 2 = pattern lock, anything else means no lock
        when (mode) {
            1 -> {
                val passLayout = findViewById<PasscodeLockLayout>(R.id.passlock_layout)
                passLayout.visibility = VISIBLE
                // The listener is set before init so the first state is reported, and the layout's
                // own forget control is hidden because btnForgot replaces it.
                passLayout.setForHidden(true)
                passLayout.setListener(mPasscodeListener)
                passLayout.hideForget()
                passLayout.init(PasscodeLockLayout.MODE.MODE_VERIFY)
                val lock: LockInterface? = ThemeFactory.get(applicationContext).getLock()
                passLayout.reloadLock(LockSetting.get().isRandomKeyboardEnabled(true), lock)
                // Without a theme lock the passcode screen cannot be drawn, so the caller gets
                // RESULT_CANCELED.
                if (lock == null) {
                    setResult(RESULT_CANCELED)
                    finish()
                    return
                }
                mPasscodeLayout = passLayout
                btnForgot.setText(SnakeR.string.menu_reset_passcode)
            }
            2 -> {
                val patLayout = findViewById<PatternLockLayout>(R.id.pattern_layout)
                patLayout.visibility = VISIBLE
                // The stored pattern hash is handed to the layout, which compares drawn patterns
                // against it.
                patLayout.setIOnPatternListener(AppSettings.get().recoveryPattern, mPatternListener)
                patLayout.setForHidden(true)
                patLayout.initView(PatternLockLayout.Stage.Unlock)
                patLayout.hideForget()
                patLayout.loadTheme()
                mPatternLayout = patLayout
                btnForgot.setText(SnakeR.string.menu_reset_pattern)
            }
            else -> {
                // No lock mode is set, so the activity returns OK at once and the caller opens the
                // app.
                setResult(RESULT_OK)
                finish()
                return
            }
        }
        val label : TextView = findViewById(R.id.tv_app_name)
        val avatar : ImageView = findViewById(R.id.image_avatar)
        btnForgot.setOnClickListener(View.OnClickListener { initLock(CODE_AUTHENTICATION_VERIFICATION) })
        val mainBg = findViewById<View>(R.id.main_bg)
        // The wallpaper is blurred at radius 20 and the title colour read (default white) off the
        // main thread. If there is no lock or wallpaper, it returns quietly and the layout keeps
        // its defaults.
        AppExecutors.executeOnIoThread {
            val lock: LockInterface = ThemeFactory.get(applicationContext).getLock() ?: return@executeOnIoThread
            val wallpaper = lock.getWallpaper(applicationContext) ?: return@executeOnIoThread
            val bgBlurDrawable: Drawable? =
                BlurKit.toBlurDrawable(applicationContext, wallpaper, 20)
            val labelColor: Int = lock.getColor("passcode_title", Color.WHITE)
            AppExecutors.executeOnMainThread {
                // The result is posted back later; by then the activity may be closing and its
                // views gone, so it is dropped.
                if (isFinishing || isDestroyed) {
                    return@executeOnMainThread
                }
                label.setTextColor(labelColor)
                if (bgBlurDrawable != null) {
                    mainBg.setBackground(bgBlurDrawable)
                }
            }
        }
        // The "cmp" extra names the locked app's component. Its title and icon are taken from the
        // launcher icon cache, but only if launcher state already exists. Any missing step leaves
        // the layout's default label and avatar.
        val extras : Bundle ? = intent.getExtras()
        if (extras != null) {
            if (extras.containsKey("cmp")) {
                val destCmp = extras.getString("cmp")!!
                val componentKey = ComponentKey.fromString(destCmp,applicationContext)
                if(componentKey != null){
                    val appState = LauncherAppState.getInstanceNoCreate()
                    if (appState != null) {
                        val iconCache = appState.iconCache
                        if (iconCache != null) {
                            val appInfo = iconCache.getCacheFromComponent(componentKey)
                            if(appInfo != null){
                                label.text = appInfo.title
                                avatar.setImageBitmap(appInfo.bitmap.icon)
                            }
                        }
                    }
                }
            }
        }

        // Runs last, after the layout is ready, so dismissing the prompt falls back to passcode or
        // pattern; it needs both usable biometrics and the fingerprint setting.
        if (hasFingerMode(this) && LockSetting.get().isFingerprintEnabled) {
            initLock(CODE_AUTHENTICATION_UNLOCK)
        }
    }

    /**
     * The caller reads RESULT_OK as permission to open the locked app.
     */
    fun onSuccess() {
        val extras: Bundle? = getIntent().getExtras()
        if (extras != null) {
            if (extras.containsKey("cmp")) {
                val destCmp = extras.getString("cmp")!!
                ComponentKey.fromString(destCmp, applicationContext)
            }
        }
        setResult(RESULT_OK)
        finish()
    }

    fun onCancel() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Handles keyguard confirm results. An OK unlock finishes with success. An OK verification
     * moves the shown layout to create or draw, as the reset callback does. A non-OK result leaves
     * the lock showing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (CODE_AUTHENTICATION_UNLOCK == requestCode) {
            if (resultCode == RESULT_OK) {
                onSuccess()
            }
        } else if (CODE_AUTHENTICATION_VERIFICATION == requestCode) {
            if (RESULT_OK == resultCode) {
                val mode: Int = LockSetting.get().getLockMode(true)
                // 1 = passcode lock, 2 = pattern lock
                when (mode) {
                    1 -> {
                        if (mPasscodeLayout != null) {
                            mPasscodeLayout!!.setNewMode(PasscodeLockLayout.MODE.MODE_CREATE)
                        }
                    }
                    2 -> if (mPatternLayout != null) {
                        mPatternLayout!!.initView(PatternLockLayout.Stage.Draw)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Request codes separating the forgot flow from the unlock flow, in both the prompt path
         * and the keyguard path.
         */
        private const val CODE_AUTHENTICATION_VERIFICATION = 241
        private const val CODE_AUTHENTICATION_UNLOCK = 242
        /**
         * Uses the no-argument canAuthenticate, so it checks usable biometrics rather than the
         * device credential that isSecured checks.
         */
        fun hasFingerMode(context: Context): Boolean {
            return BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
        }
    }
}
