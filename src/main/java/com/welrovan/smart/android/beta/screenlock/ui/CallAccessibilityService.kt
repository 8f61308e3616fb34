/*
 * Shows and hides a custom lock overlay (ScreenLock) from an accessibility service, driven by
 * screen broadcasts, window-change accessibility events, phone call state and detected VoIP calls.
 * Screen broadcasts pick a LockMode (COLOR or AMOLED), then act on screenLock through
 * reloadLockPack, which first makes sure a LockInterface has been loaded by the subclass's
 * loadLockPack. Telephony callbacks set isOnCall, which silences most handlers until
 * CALL_STATE_IDLE shows the overlay again. System authentication is handed to
 * SystemAuthenticationActivity, and its outcome returns as SYSTEM_AUTH_* broadcasts that set
 * lockMode or call openLockSetting. The companion flag enabled gates nearly every handler; it is
 * set only by a successful startListeningLockState and cleared on disable, on destroy or when that
 * start fails.
 */
package com.welrovan.smart.android.beta.screenlock.ui

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.service.notification.StatusBarNotification
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.accessibility.AccessibilityEvent
import androidx.annotation.RequiresApi
import com.welrovan.smart.android.beta.common.ContextCompat
import com.welrovan.smart.android.beta.lock.SystemAuthenticationActivity
import com.welrovan.smart.android.beta.screenlock.ILockerService
import com.welrovan.smart.android.beta.screenlock.locker.BaseNotificationController
import com.welrovan.smart.android.beta.screenlock.locker.ScreenLock
import com.welrovan.smart.android.beta.screenlock.widget.MusicOverlay
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.LockInterface
import com.welrovan.smart.android.beta.utils.PermissionUtils
import java.util.LinkedHashMap
import java.util.concurrent.Executor

/**
 * Subclasses supply the lock pack loader, the notification controller and the openLockSetting and
 * lockScreen actions; everything else about when the overlay appears lives here.
 */
abstract class CallAccessibilityService : AccessibilityService(),
    ILockerService {
    /**
     * Kept so that stopListeningLockState unregisters from the same manager it registered with; it
     * is nulled after stopping.
     */
    private var telephonyManager: TelephonyManager? = null

    /**
     * Only one of telephonyCallback (API 31 and up) or phoneListener (below API 31) is ever
     * registered, matching the SDK branch in startListeningLockState.
     */
    @RequiresApi(Build.VERSION_CODES.S)
    private var telephonyCallback: MyTelephonyCallback? = null
    private var phoneListener: PhoneListener? = null
    /**
     * True from RINGING or OFFHOOK until IDLE; while it is true, screen on/off, accessibility
     * events and onNewNotification all return early.
     */
    private var isOnCall = false

    /**
     * Set when a VoIP call is detected; while set, a locked device does not start the overlay and
     * screen-off does not call onStart.
     */
    private var isVoipCall = false
    /**
     * When true, handleNotification skips the class-name VoIP check, so VoIP state must arrive
     * through onNewNotification calls made elsewhere; it is re-read on connect and on every screen
     * off.
     */
    private var useNotificationVoip = false
    /**
     * Package of the last detected VoIP app; within this class it is only written, cleared and
     * logged.
     */
    private var inCallApp: String? = null

    var powerManager: PowerManager? = null
    /**
     * True while system authentication is pending or after an auth error; window events are
     * ignored in this state, and SYSTEM_AUTH_SUCCESS is honoured only when it is set.
     */
    private var isInAuthMode = false
    /**
     * elapsedRealtime of the last mode applied on the AMOLED path, used by updateMode's one-second
     * throttle.
     */
    private var lastModeTime: Long = 0
    private var lockMode = LockMode.NONE
    /**
     * Pending delayed updateMode retry; it is removed before every new update and on the unlock
     * and auth paths, so a stale mode is never applied late.
     */
    private var runnable: Runnable? = null
    private var handler = Handler(Looper.getMainLooper())
    private var screenLock: ScreenLock? = null
    private var supportAmoled = false
    /**
     * Set by ACTION_USER_PRESENT and cleared on screen on/off; when set, an auth result goes
     * straight to openLockSetting instead of marking UNLOCKED.
     */
    private var hasUnlocked = false
    /**
     * Set when no secure keyguard exists in onForgetMode or on SYSTEM_AUTH_ERROR; the next
     * ACTION_USER_PRESENT then calls openLockSetting and clears it.
     */
    private var hasErrorAuth=false

    protected var controller: BaseNotificationController? = null
    private var lockPack: LockInterface? = null
    /**
     * Created on first use, so no MusicOverlay exists until a screen-on callback, a screen-off
     * callback or musicOverlay touches it.
     */
    private val music by lazy {
        MusicOverlay(this)
    }

    override val musicOverlay: MusicOverlay get() {
        return music
    }

    abstract fun openLockSetting()

    override val containerService: Service get() {
        return this
    }


    /**
     * Returns true when the device is interactive, and also when powerManager is still null before
     * onServiceConnected, so AMOLED mode is not chosen in that case.
     */
    fun isPowerNotDim(): Boolean {
        return powerManager?.isInteractive ?: true
    }

    /**
     * Falls back to initNotificationController when controller is null; this getter does not store
     * the returned value itself.
     */
    override val notificationController: BaseNotificationController get() {
        return controller ?: initNotificationController()
    }

    private var localContext: Context? = null

    /**
     * localContext is filled by resetLocale; before that runs, the service itself serves as the
     * context.
     */
    override val localizedContext: Context get() {
        return localContext ?: this
    }

    override fun onUnbind(intent: Intent?): Boolean {
        logMessage("onUnbind" + intent?.action + " enabled:" + enabled)
        return super.onUnbind(intent)
    }

    /**
     * Without AMOLED support the mode is applied at once. With it, a switch to AMOLED within 1000
     * ms of the last applied mode is retried 1100 ms later. Example: COLOR applied at t=5000 ms
     * and AMOLED requested at t=5400 gives a retry at t=6500, where 1500 ≥ 1000, so AMOLED is
     * applied. Only a ScreenLockImplAccess instance receives the mode.
     */
    private fun updateMode(mode: LockMode) {
        // Cancelling the pending retry first means only the most recently requested mode can ever
        // be applied.
        if (runnable != null){
            handler.removeCallbacks(runnable!!)
        }
        if (!supportAmoled){
            lockMode = mode
            if (screenLock!=null) {
                screenLock?.let {
                    if (it is ScreenLockImplAccess) {
                        it.updateMode(lockMode)
                    }
                }
            } else {
                println("ScreenLock is NULL")
            }

            return
        }
        // Only AMOLED requests are throttled; COLOR and the other modes pass straight through and
        // restart the window.
        if (SystemClock.elapsedRealtime() - lastModeTime < 1000 &&(mode == LockMode.AMOLED)) {
            // retry once the 1 sec window has passed
            runnable = object : Runnable {
                override fun run() {
                    updateMode(mode)
                }
            }
            handler.postDelayed(runnable!!, (1000 + 100).toLong())
            return
        }
        lockMode = mode
        lastModeTime = SystemClock.elapsedRealtime()
        runnable = null
        if (screenLock!=null) {
            screenLock?.let {
                if (it is ScreenLockImplAccess) {
                    it.updateMode(lockMode)
                }
            }
        } else {
            println("ScreenLock is NULL")
        }
    }


    /**
     * Uses the locale context from LockSetting when present, otherwise the application context.
     */
    private fun resetLocale() {
        val curr =
            LockSetting.getLock().localeContext
        localContext = curr ?: applicationContext
    }

    /**
     * With a cached pack and no reset, runs runnable at once. Otherwise it asks the subclass to
     * load a pack, caches it, and then either runs runnable (which therefore sees lockPack set)
     * or, with no runnable, resets screenLock with the new pack. Callers that pass a runnable
     * never get screenLock.reset.
     */
    private fun reloadLockPack(reset: Boolean = false, runnable: (() -> Unit)? = null) {
        if (lockPack != null && !reset) {
            runnable?.invoke()
            return
        }
        loadLockPack {
            lockPack = it
            if (runnable != null) {
                runnable.invoke()
                return@loadLockPack
            }
            screenLock?.reset(it)
        }
    }

    /**
     * Settings, pack and locale are prepared before the service connects; if the pack callback
     * runs while screenLock is still null, only lockPack is cached.
     */
    override fun onCreate() {
        super.onCreate()
        LockSetting.initLock(applicationContext)
        reloadLockPack()
        resetLocale()
    }

    /**
     * screenLock is created before the receivers are registered, so early broadcasts find it;
     * isOnCall and isVoipCall start false on every connect.
     */
    override fun onServiceConnected() {
        super.onServiceConnected()
        LockSetting.initLock(applicationContext)
        isOnCall = false
        useNotificationVoip = PermissionUtils.hasNotification(applicationContext)
        logMessage("Service connected UseNotificationVoip:$useNotificationVoip")
        isVoipCall = false
        supportAmoled = LockSetting.getLock().isLockAmoledEnabled
        initNotificationController()
        powerManager = getSystemService(POWER_SERVICE) as PowerManager?
        screenLock = ScreenLockImplAccess(this)

        // Register screen state receiver
        registerReceivers()
        // No reset flag, so a pack already cached by onCreate is kept, and the call does nothing
        // further.
        reloadLockPack()

        // Start listening to phone state if permission is granted
        if (PermissionUtils.hasLockerPermission(applicationContext) && LockSetting.getLock().isLockScreenEnablePref) {
            // Without the permission or the enabled setting, enabled stays false and the screen
            // and accessibility handlers do nothing until an ENABLE broadcast arrives.
            startListeningLockState()
        }
    }

    /**
     * The system screen broadcasts and the app's own control actions go to two receivers with
     * different export flags; a registration failure is only logged, and onDestroy's unregister
     * catches the resulting exception.
     */
    private fun registerReceivers() {
        try {
            val screenFilter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
            }
            val lockControlFilter = IntentFilter().apply {
                addAction("com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE")
                addAction("com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE")
                addAction("com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD")
                addAction("com.welrovan.smart.android.beta.lock_action.ACTION_RELOAD_LOCALE")
                addAction("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS")
                addAction("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_FAILED")
                addAction("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR")
            }

            ContextCompat.registerReceiver(
                this,
                screenReceiver,
                screenFilter,
                ContextCompat.RECEIVER_EXPORTED
            )
            ContextCompat.registerReceiver(
                this,
                lockControlReceiver,
                lockControlFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
        } catch (e: Exception) {
            Log.i(TAG, "Failed to register receivers: ${e.message}", e)
        }
    }

    /**
     * Needs API 22 or higher. It hides the overlay and cancels any mode retry, then enters auth
     * mode. Without a secure keyguard no activity starts, and hasErrorAuth makes the next
     * ACTION_USER_PRESENT open settings. Otherwise SystemAuthenticationActivity is launched in a
     * new task (required when starting from a service), with the passcode flag, and reports back
     * through SYSTEM_AUTH_* broadcasts.
     */
    fun onForgetMode(passcode: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                hasErrorAuth = false
                screenLock?.clearPendingIntent()
                screenLock?.onStop(false)
                // The mode retry is removed but runnable is not nulled.
                runnable?.let { handler.removeCallbacks(it) }
                isInAuthMode = true
                if (!hasSecureKeyguard()) {
                    hasErrorAuth=true
                } else {
                    val intent = Intent(this, SystemAuthenticationActivity::class.java).putExtra("passcode", passcode)
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Packages with an active VoIP call, as reported to onNewNotification, in insertion order;
     * cleared on a locked screen off, on every call state change and in onDestroy.
     */
    private val voipCallPackages: MutableMap<String, Boolean> = LinkedHashMap()

    // Receiver for screen on/off events
    private val screenReceiver = object : BroadcastReceiver() {
        // Every action is dropped while enabled is false; ON and OFF are also dropped during a
        // phone call so the in-call screen is not covered.
        override fun onReceive(context: Context, intent: Intent?) {
            logMessage("Screen Receiver ${intent?.action} enabled:$enabled")
            if (!enabled)
                return
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> {
                    logMessage("Screen ON")
                    if (isOnCall) return
                    hasErrorAuth=false
                    isInAuthMode = false
                    hasUnlocked = false
                    // Works out to AMOLED only when AMOLED is supported and the device is not
                    // interactive; every other case yields COLOR.
                    var mode = if (supportAmoled) LockMode.COLOR else LockMode.COLOR
                    if (supportAmoled && isPowerNotDim())
                        mode = LockMode.COLOR
                    else if (supportAmoled && !isPowerNotDim())
                        mode = LockMode.AMOLED

                    // The overlay work waits for a pack to be available, and nothing runs if
                    // screenLock is null.
                    reloadLockPack(runnable = {
                        screenLock?.let {
                            it.clearPendingIntent()
                            it.onScreenOn()
                            updateMode(mode)
                            music.onResume()
                        }
                    })


                }

                Intent.ACTION_USER_PRESENT -> {
                    logMessage("User unlocked device")
                    hasUnlocked = true
                    // Reached after an overlay unlock (UNLOCKED) or a failed auth; either way the
                    // mode returns to NONE, and only the auth error case opens lock settings.
                    if (lockMode == LockMode.UNLOCKED || hasErrorAuth) {
                        lockMode = LockMode.NONE
                        runnable?.let { handler.removeCallbacks(it) }
                        if (hasErrorAuth) {
                            openLockSetting()
                            hasErrorAuth = false
                        }
                    }

                }

                Intent.ACTION_SCREEN_OFF -> {
                    if (isOnCall) return
                    hasErrorAuth =false
                    hasUnlocked = false
                    isInAuthMode = false
                    // Settings are re-read on each screen off, so a change takes effect at the
                    // next lock.
                    supportAmoled = LockSetting.getLock().isLockAmoledEnabled
                    useNotificationVoip = PermissionUtils.hasNotification(context)
                    val mode = if (supportAmoled) LockMode.AMOLED else LockMode.COLOR
                    // VoIP tracking is cleared only when the keyguard is locked; an unlocked
                    // screen off keeps the current VoIP state.
                    if (isDeviceLocked()) {
                        voipCallPackages.clear()
                        isVoipCall = false
                        inCallApp = null
                        logMessage("Device locked Screen OFF")
                    } else {
                        logMessage("Screen OFF")
                    }

                    // The outer reload ensures lockPack is cached, so the inner reload runs its
                    // block at once. onStart therefore happens before clearPendingIntent and
                    // onScreenOff, and it is skipped while a VoIP call is active.
                    reloadLockPack(runnable = {
                        screenLock?.let {
                            reloadLockPack(runnable = {
                                if (!isVoipCall) {
                                    lockPack?.let { pack ->
                                        it.onStart(
                                            pack
                                        )
                                        music.onPaused()
                                    }
                                }
                            })
                            it.clearPendingIntent()
                            it.onScreenOff()
                        }
                    })
                    // Runs outside the callback, so the mode can be applied before a pack has
                    // finished loading.
                    updateMode(mode)
                }
            }
        }
    }
    /**
     * Each action here is handled even while enabled is false.
     */
    private val lockControlReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            logMessage("lockControlReceiver action => " + intent?.action + " isInAuthMode:" + isInAuthMode + " " + lockMode)

            when (intent?.action) {
                "com.welrovan.smart.android.beta.lock_action.ACTION_RELOAD_LOCALE" -> {
                    logMessage("Reload locale")
                    isOnCall = false
                    LockSetting.reInitLock(applicationContext)
                    reloadLockPack(true, runnable = {
                        resetLocale()
                    })
                }

                "com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD" -> {
                    logMessage("Reload lock")
                    isOnCall = false
                    LockSetting.reInitLock(applicationContext)

                    reloadLockPack(true, runnable = {
                        resetLocale()
                    })
                }

                "com.welrovan.smart.android.beta.ScreenRecieverService.ENABLE" -> {
                    // enabled becomes true only if READ_PHONE_STATE is granted and registration
                    // succeeds.
                    logMessage("Lock enabled")
                    isOnCall = false
                    startListeningLockState()
                }

                "com.welrovan.smart.android.beta.ScreenRecieverService.DISABLE" -> {
                    // Listeners are stopped only if they were running; onStop(true) is then called
                    // on the overlay regardless.
                    logMessage("Lock disabled")
                    if (enabled)
                        stopListeningLockState()
                    enabled = false
                    isOnCall = false
                    screenLock?.onStop(true)
                }
                "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS" -> {
                    // Ignored unless onForgetMode started auth. With no overlay mode (NONE) or an
                    // already unlocked keyguard, settings open at once; otherwise UNLOCKED
                    // suppresses accessibility events until ACTION_USER_PRESENT resets it.
                    if (isInAuthMode) {
                        screenLock?.clearPendingIntent()
                        screenLock?.onStop(false)
                        isInAuthMode = false
                        runnable?.let { handler.removeCallbacks(it) }
                        if (lockMode == LockMode.NONE || hasUnlocked) {
                            openLockSetting()
                            lockMode = LockMode.NONE
                        } else {
                            lockMode = LockMode.UNLOCKED
                        }
                    }
                }
                "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_FAILED" -> {
                    // Shows the overlay again in COLOR mode and pushes the mode directly,
                    // bypassing updateMode's throttle and retry.
                    isInAuthMode = false
                    reloadLockPack(runnable = {
                        lockPack?.let {
                            screenLock?.let { lock ->
                                lockMode = LockMode.COLOR
                                lock.onStart(it)
                                if (lock is ScreenLockImplAccess) {
                                    lock.updateMode(lockMode)
                                }
                            }
                        }

                    })
                }
                "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR" ->{
                    // isInAuthMode stays true, so window events remain ignored; hasErrorAuth makes
                    // a later ACTION_USER_PRESENT open settings.
                    isInAuthMode = true
                    hasErrorAuth = true
                    if (lockMode == LockMode.NONE || hasUnlocked) {
                        lockMode = LockMode.NONE
                        openLockSetting()
                    } else {
                        lockMode = LockMode.UNLOCKED
                    }
                }
            }
        }
    }
    /**
     * Listeners are stopped before the flags are cleared, because stopListeningLockState is only
     * called while enabled is still true.
     */
    override fun onDestroy() {
        if (enabled)
            stopListeningLockState()
        enabled = false
        isOnCall = false
        isVoipCall = false
        voipCallPackages.clear()
        try {
            unregisterReceiver(screenReceiver)
            unregisterReceiver(lockControlReceiver)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to unregister receivers: ${e.message}", e)
        }

        screenLock?.onStop(false)
        super.onDestroy()
    }

    /**
     * Matches the foreground window class against per-app substrings, ignoring case. Example:
     * package com.viber.voip with a class containing "InCall" matches, records inCallApp and calls
     * onNewNotification(package, true), which hides the overlay unless a VoIP call is already
     * marked. Unknown packages never match.
     */
    private fun checkIfActiveCall(packageName: String, className: String): Boolean {
        val callFound = when (packageName) {
            "com.whatsapp", "com.whatsapp.w4b" //whatsapp Business
            ->
                className.contains("VoipActivity", true)

            "com.tencent.mm" // wechat App
            -> className.contains("voip", true) ||
                    className.contains("VideoActivity", true) ||
                    className.contains("VoiceActivity", true)

            "jp.naver.line.android" // line App
            -> className.contains("VoIP", true) ||
                    className.contains("Call", true)

            "org.telegram.messenger" //Telegram
            -> className.lowercase().contains("voip", true) ||
                    className.lowercase().contains("call", true)

            "com.viber.voip" //viber
            -> className.contains("PhoneFragmentActivity", true) ||
                    className.contains("InCall", true)

            "com.imo.android.imoim" //imo
            -> className.lowercase().contains("incall", true) ||
                    className.lowercase().contains("callactivity", true)

            "com.facebook.orca" //facebookMessenger
            -> className.lowercase().contains("incoming", true) ||
                    className.lowercase().contains("call", true)

            "com.instagram.android" //Instagram
            -> className.lowercase().contains("call", true) ||
                    className.lowercase().contains("rtc", true)

            "com.mygate.user"
            -> className.contains("notifications.ui.NotificationResponseActivity", true) ||
                    className.lowercase().contains("request", true)

            else -> false
        }

        if (callFound) {
            inCallApp = packageName
            onNewNotification(packageName, true)
        }
        return callFound
    }


    /**
     * Nothing is processed while disabled, during a phone call, or after an overlay unlock that
     * ACTION_USER_PRESENT has not yet reset.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return
        // Check if service is enabled before processing
        if (!enabled || isOnCall || lockMode == LockMode.UNLOCKED) return

        // When the overlay is already added, only VoIP detection runs, and a detected call hides
        // it through onNewNotification. Otherwise the overlay is started only on a locked keyguard
        // with no VoIP call.
        fun handleNotification(packageName: String, className: String) {

            if (screenLock?.isAdded() == true) {
                if (!useNotificationVoip && checkIfActiveCall(packageName, className)) {
                    logMessage("returning Call active removed  $packageName/$className")
                }
                return
            }

            if (isDeviceLocked()) {
                // A VoIP call is active, keep the lock screen away
                if (isVoipCall) {
                    logMessage("isVoipCall active returned $packageName/$className $inCallApp")
                    return
                }
                logMessage("Device locked, starting lock screen $packageName/$className")
                if (screenLock == null) {
                    screenLock = ScreenLockImplAccess(this)
                }

                reloadLockPack(runnable = {
                    screenLock?.let { lock ->
                        lockPack?.let { pack -> lock.onStart(pack) }
                    }
                })

            } else {
                logMessage("Device not locked , No lock screen " + packageName + "/" + className +" voip=> "+ isVoipCall+" "+voipCallPackages)
            }

        }

        // Events with no package or class name are dropped before any checks.
        val packageName = event.packageName?.toString() ?: return
        val className = event.className?.toString() ?: return
        // Only window-state and windows-changed events can start the overlay or detect VoIP.
        when (event.eventType) {
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED,
            AccessibilityEvent.TYPE_WINDOWS_CHANGED -> {
                if (isInAuthMode) {
                    logMessage("AUTH MODE event.eventType=> ${event.eventType} : ${packageName}/${className}")
                    return //ignore if already in AUTH mode
                }
                handleNotification(packageName, className)
            }
            else -> {
                logMessage("event.eventType=> ${event.eventType} : ${event}")
                return //ignore other events
            }
        }
    }

    /**
     * Any failure or a missing KeyguardManager counts as "not secure", which sends onForgetMode
     * down the hasErrorAuth path.
     */
    private fun hasSecureKeyguard(): Boolean {
        try {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager?
            return km != null && km.isKeyguardSecure
        } catch (e: Exception) {

        }
        return false
    }

    /**
     * Failures count as unlocked, so the overlay is not started and VoIP tracking is not cleared.
     */
    private fun isDeviceLocked(): Boolean {
        try {
            val km = getSystemService(KEYGUARD_SERVICE) as KeyguardManager?
            return km != null && km.isKeyguardLocked
        } catch (e: Exception) {

        }
        return false
    }

    override fun onInterrupt() {
        Log.w(TAG, "Service interrupted")
    }


    abstract fun loadLockPack(callback: (LockInterface) -> Unit)

    /**
     * UNLOCKED blocks accessibility events until ACTION_USER_PRESENT resets the mode, and because
     * it is not NONE, a call ending still shows the overlay.
     */
    override fun onUnlock() {
        lockMode = LockMode.UNLOCKED
        logMessage("onUnlock called")
        screenLock?.onStop(false)
    }

    protected abstract fun initNotificationController(): BaseNotificationController

    /**
     * Starts listening to phone state changes using the appropriate API for the Android version
     */
    private fun startListeningLockState() {
        // Any exception leaves enabled false, which silences the screen receiver, accessibility
        // events and call handling.
        try {
            if (!PermissionUtils.hasPermission(this, Manifest.permission.READ_PHONE_STATE)) {
                enabled = false
                return
            }

            telephonyManager = getSystemService(TELEPHONY_SERVICE) as? TelephonyManager

            // API 31 and up use TelephonyCallback on this class's mainExecutor; older versions use
            // the deprecated listen with LISTEN_CALL_STATE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                telephonyCallback = MyTelephonyCallback().also {
                    telephonyManager?.registerTelephonyCallback(mainExecutor, it)
                }
            } else {
                @Suppress("DEPRECATION")
                phoneListener = PhoneListener().also {
                    telephonyManager?.listen(it, PhoneStateListener.LISTEN_CALL_STATE)
                }
            }
            enabled = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start listening phone state: ${e.message}", e)
            enabled = false
        }
    }

    /**
     * Stops listening to phone state changes
     */
    private fun stopListeningLockState() {
        // Unregisters whichever listener the matching SDK branch registered, then drops the
        // manager so a later start gets a fresh one.
        try {
            telephonyManager?.let { manager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    telephonyCallback?.let { manager.unregisterTelephonyCallback(it) }
                    telephonyCallback = null
                } else {
                    @Suppress("DEPRECATION")
                    phoneListener?.let { manager.listen(it, PhoneStateListener.LISTEN_NONE) }
                    phoneListener = null
                }
            }
            telephonyManager = null
        } catch (e: Exception) {
            Log.e(TAG, "Failed to stop listening phone state: ${e.message}", e)
        }
    }

    /**
     * Handler for call state changes
     */
    private fun onCall(state: Int) {
        // Each state change clears VoIP tracking. Example: overlay shown in COLOR, call rings, and
        // RINGING hides it; at hang-up, IDLE sees isOnCall true and lockMode COLOR, so the overlay
        // is shown again. An IDLE with no prior call only resets isOnCall.
        if (!enabled) return
        voipCallPackages.clear()
        isVoipCall = false
        logMessage("Call state changed: $state $lockMode")
        when (state) {
            // Only RINGING hides the overlay; OFFHOOK just marks the call, so an outgoing call
            // does not hide it here.
            TelephonyManager.CALL_STATE_RINGING -> {
                // Phone is ringing
                isOnCall = true
                // Hide lock overlay if it's showing
                screenLock?.hide()
            }

            TelephonyManager.CALL_STATE_OFFHOOK -> {
                // A call was placed or answered
                isOnCall = true
            }

            // With lockMode NONE the overlay stays hidden after the call.
            TelephonyManager.CALL_STATE_IDLE -> {
                // Call ended or no call
                if (isOnCall) {
                    // Only show lock if we were previously on a call and lock is not disabled
                    if (lockMode != LockMode.NONE && enabled) {
                        reloadLockPack(runnable = {
                            screenLock?.let { lock ->
                                lockPack?.let { pack -> lock.show(pack) }
                            }
                        })

                    }
                }
                isOnCall = false
            }
        }
    }

    /**
     * enabled lives in the companion, so it is shared by all instances and is visible to other
     * classes.
     */
    companion object {
        private const val TAG = "MyAccessibilityService"

        @JvmStatic
        fun logMessage(message: String) {
            Log.d(TAG, message)
        }

        var enabled: Boolean = false
    }



    /**
     * TelephonyCallback for Android 12 (API 31) and above
     */
    @RequiresApi(Build.VERSION_CODES.S)
    inner class MyTelephonyCallback : TelephonyCallback(), TelephonyCallback.CallStateListener {
        /**
         * Forwards to onCall, and runs on the main looper through mainExecutor.
         */
        override fun onCallStateChanged(state: Int) {
            this@CallAccessibilityService.onCall(state)
        }
    }

    /**
     * PhoneStateListener for older Android versions (below Android 12)
     */
    @Suppress("DEPRECATION")
    private inner class PhoneListener : PhoneStateListener() {
        /**
         * Forwards the state only; the phone number is ignored.
         */
        override fun onCallStateChanged(state: Int, phoneNumber: String?) {
            this@CallAccessibilityService.onCall(state)
        }
    }

    abstract fun lockScreen()

    fun onMusicNotification(notification: StatusBarNotification) {

    }

    /**
     * Posts each command to the main looper, so telephony callbacks run on the same thread as the
     * receivers and the handler and touch the state fields without locking.
     */
    private val mainExecutor: Executor = Executor { command ->
        Handler(Looper.getMainLooper()).post(command)
    }

    /**
     * Acts only on a change in VoIP state. Example: A reports a call, so isVoipCall becomes true
     * and the map is {A}; B then reports a call, but since call equals isVoipCall it returns and B
     * is not recorded. When A reports false, A is in the map, so the overlay is shown if lockMode
     * is not NONE, and A is removed.
     */
    fun onNewNotification(pack: String, call: Boolean) {
        if (!enabled || isOnCall)
            return
        if (call == isVoipCall)
            return

        logMessage("key $pack  isCall: $call isVoipCall: $isVoipCall")
        if (call) {
            inCallApp = pack
            isVoipCall = true

            screenLock?.hide()
            voipCallPackages[pack] = true
        } else if (voipCallPackages.keys.contains(pack)) {

            // The overlay is shown again only if a lock mode is active and a pack is loaded.
            if (isVoipCall && lockMode != LockMode.NONE)
                lockPack?.let { screenLock?.show(it) }
            isVoipCall = false
            voipCallPackages.remove(pack)

        }

        println(voipCallPackages)
    }


}
