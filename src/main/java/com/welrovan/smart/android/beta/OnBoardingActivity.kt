/*
 * Runs a four-step onboarding screen for the launcher inside one layout. Step 1 is a welcome page
 * with an agreement checkbox, step 2 handles permissions, step 3 picks hotseat and folder apps,
 * and step 4 picks a wallpaper; each step is shown by switching view visibility. currentStep
 * records the visible step and drives back navigation, while starting, skipAll and the
 * referrer-loading flags block re-entry during the logo animation or while a theme package is
 * still loading. Permission and skip decisions go to SplashPermissionHandler, which calls back
 * into animateToStep3 and skipAll. The finishing paths either pass a non-default theme package to
 * ApplyThemeActivity or reach open(), which launches the home activity and finishes this one.
 */
package com.welrovan.smart.android.beta

import android.Manifest
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.app.ActivityCompat
import androidx.core.graphics.drawable.RoundedBitmapDrawable
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.akexorcist.localizationactivity.ui.LocalizationFragmentActivity
import com.android.launcher3.InvariantDeviceProfile
import com.android.launcher3.LauncherAppState
import com.android.launcher3.util.Executors
import com.android.launcher3.util.LooperExecutor
import com.welrovan.smart.android.beta.ob.FoldersAdapter
import com.welrovan.smart.android.beta.ob.HotseatAppsAdapter
import com.welrovan.smart.android.beta.ob.OBUtils
import com.welrovan.smart.android.beta.ob.SelectAppsAdapter
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.settings.LockSetting
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.theme.blur.BlurImageTask
import com.welrovan.smart.android.beta.theme.blur.ImageUtils
import com.welrovan.smart.android.beta.theme.utils.ThemeUtils
import com.welrovan.smart.android.beta.utils.ConsentHelper
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.utils.SplashPermissionHandler
import com.welrovan.smart.android.beta.utils.SplashThemeUtils
import com.welrovan.smart.android.beta.utils.Tool
import com.welrovan.smart.android.beta.wallpaperpicker.WallpaperPickerActivity
import com.welrovan.smart.androidx.CMMAppFilter
import com.welrovan.smart.androidx.themepack.CustomIconUtils
import com.welrovan.smart.androidx.utils.AnimateBitmap
import com.welrovan.smart.androidx.utils.isVisible

/**
 * Declared open so it can be subclassed. It extends LocalizationFragmentActivity, so the strings
 * and dialogs below resolve in the locale that base class manages.
 */
open class OnBoardingActivity : LocalizationFragmentActivity() {
    /**
     * These lazy view lookups resolve on first access. No view property may be read before
     * setContentView in onCreate, or findViewById returns nothing for it.
     */
    private val welcomeContainer: FrameLayout by lazy { findViewById(R.id.linear_welcome) }

    private val imageLogo: ImageView by lazy { findViewById(R.id.splash_image) }
    private val header1: LinearLayout by lazy { findViewById(R.id.header_1) }
    private val header2: LinearLayout by lazy { findViewById(R.id.header_2) }
    private val centerPage1: LinearLayout by lazy { findViewById(R.id.center_page1) }
    private val centerPage2: LinearLayout by lazy { findViewById(R.id.center_page2) }
    private val footerPage1: LinearLayout by lazy { findViewById(R.id.lin_footer_page1) }
    private val footerPage2: LinearLayout by lazy { findViewById(R.id.lin_footer_page2) }
    private val page3: LinearLayout by lazy { findViewById(R.id.page_3) }
    private val page4: View by lazy { findViewById(R.id.page_4) }
    private val back: View by lazy { findViewById(R.id.back_step) }
    private val skipFinish: View by lazy { findViewById(R.id.btn_finish_all) }
    private val btnStart: Button by lazy { findViewById(R.id.btn_start) }
    private val btnAllow: Button by lazy { findViewById(R.id.btn_allow) }
    private val btnSkipPermission: Button by lazy { findViewById(R.id.btn_skip_permission) }
    private val cbAgreement: CheckBox by lazy { findViewById(R.id.cb_agr) }
    private val cbFolder: CheckBox by lazy { findViewById(R.id.cb_folder) }
    private val cbLockScreen: CheckBox by lazy { findViewById(R.id.cb_lock_screen) }
    private val loader: View by lazy { findViewById(R.id.loading_progress_bar) }
    /**
     * A single animator drives the logo on imageLogo. setupListeners plays it forward, and skipAll
     * and animateToStep3 replay it reversed. Each caller replaces the end listener before start(),
     * so only the most recently set listener runs.
     */
    private val animateBitmap: AnimateBitmap by lazy { AnimateBitmap(this, imageLogo, 67, 35) }
    /**
     * Set by postConsent, so a second press on Start skips the consent form and goes straight to
     * the permission handler.
     */
    private var hasConsentDone = false
    /**
     * Ranges from 1 to 4 and matches the step whose views are visible. onBackPressed, skipAll and
     * animateToStep3 branch on it.
     */
    private var currentStep = 1
    /**
     * True while a reversed logo animation is playing. It blocks back presses and repeated
     * transitions, and the animation end listener clears it.
     */
    private var starting = false
    private var permissionRequested = false
    /**
     * Guards skipAll() against re-entry and makes onBackPressed ignore presses while a skip is in
     * progress.
     */
    private var skipAll = false
    private var requestedSkipAll = false
    /**
     * Set when animateToStep3 is asked to run while a referrer package is still loading.
     * onSuccessLoadingPackage consumes the flag and repeats the transition.
     */
    private var awaitingLoadingPackageToAnimate = false
    private var requested = false

    /**
     * While true, back presses are ignored and animateToStep3 waits instead of moving on.
     * onSuccessLoadingPackage sets it back to false.
     */
    var isLoadingReferrerPackage = false
    /**
     * Comes from the ThemeUtils queue or from onSuccessLoadingPackage. When it is non-empty and
     * differs from this app's packageName, the finishing paths open ApplyThemeActivity instead of
     * the launcher; apply() sets it to packageName when it is null.
     */
    protected var themePackage: String? = null
    /**
     * Sent as the "type" extra to ApplyThemeActivity together with themePackage. It is only
     * replaced when onSuccessLoadingPackage receives a non-null package.
     */
    private var themeType = "package"

    /**
     * Does nothing before Marshmallow. Otherwise it shows a storage explanation dialog whose
     * Continue button hands off to PermissionUtils.onWallpaperPermission; Cancel only dismisses
     * the dialog.
     */
    fun alertStoragePermission() {
        if (!PermissionUtils.ATLEAST_M) {
            return
        }
        val dialogBuilder = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                com.welrovan.smart.android.beta.theme.R.style.ConsentDialogTheme
            )
        ).setTitle(getString(R.string.permission_dialog_title) + " " + getString(R.string.permission_title_storage))
        dialogBuilder.setMessage(R.string.permission_desc_storage)
        dialogBuilder.setPositiveButton(
            R.string.btn_continue
        ) { _, _ ->
            PermissionUtils.onWallpaperPermission(this@OnBoardingActivity) { asked ->
                if (asked) {
                    // When the callback reports true, the lock-screen option is unchecked and the
                    // flow waits for the permission result. A false result moves straight on to
                    // step 3.
                    permissionRequested = true
                    cbLockScreen.isChecked = false
                } else {
                    animateToStep3()
                }
            }
        }
        dialogBuilder.setNegativeButton(R.string.btn_cancel, null)
        dialogBuilder.create().show()
    }

    /**
     * Assigned in onCreate after setContentView, because it receives the lock-screen checkbox from
     * the inflated layout.
     */
    private lateinit var splashPermissionHandler: SplashPermissionHandler

    override fun onResume() {
        super.onResume()
        // The isInitialized check keeps onResume from throwing if it runs before onCreate has
        // assigned the handler.
        if (::splashPermissionHandler.isInitialized) {
            splashPermissionHandler.onResume()
        }
    }

    /**
     * Stores whether the system is currently in night mode as "dark" in the UserConfig
     * preferences. commit() writes synchronously, so the value is on disk before onCreate
     * continues; any exception is swallowed and the flag is left as it was.
     */
    private fun initDark() {
        try {
            // Masking uiMode leaves only the night bits: UI_MODE_NIGHT_YES, UI_MODE_NIGHT_NO or
            // UI_MODE_NIGHT_UNDEFINED. Only YES counts as dark, so an undefined mode stores false.
            val mode: Int = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            val isDark = mode == Configuration.UI_MODE_NIGHT_YES
            val sharedPreferences = applicationContext.getSharedPreferences("UserConfig",MODE_PRIVATE)
            val preferencesEditor: SharedPreferences.Editor = sharedPreferences.edit()
            preferencesEditor.putBoolean("dark",isDark)
            preferencesEditor.commit()
        } catch (ex : Exception) {

        }
    }

    /**
     * The theme work (initDark, updateThemeMode, setTheme) runs before super.onCreate so the
     * splash theme is in place before the window is created. The layout must be set before the
     * permission handler and any lazy view are used.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        initDark()
        updateThemeMode(false)
        setTheme(com.welrovan.smart.android.beta.theme.R.style.SplashTheme)
        super.onCreate(savedInstanceState)
        LockSetting.init(applicationContext)
        setContentView(R.layout.activity_onboarding)
        // The handler reports back through two lambdas: a finished permission step leads to
        // animateToStep3, and a skip-all request leads to skipAll().
        splashPermissionHandler = SplashPermissionHandler(
            activity = this,
            cbLockScreen = findViewById(R.id.cb_lock_screen),
            onPostPermission = { animateToStep3() },
            onSkipAll = { skipAll() }
        )
        // A null or empty queued package resets the icon pack to this app's own package with type
        // "package". A queued foreign package is kept and handled later by the finishing paths.
        themePackage = ThemeUtils.get().getQueuePackage(this)
        if (themePackage == null) {
            LockSetting.get().setIconPack(packageName, "package")
        } else if (themePackage.isNullOrEmpty()) {
            LockSetting.get().setIconPack(packageName, "package")
        }
        CMMAppFilter.checkClearPrevPref(applicationContext)
        SplashThemeUtils.onInit(this)
        setupViews()
        setupListeners()
        // The entry point is always step 1, whatever state the views were declared with in the
        // layout.
        showStep1()
    }

    private fun setupViews() {
        val agreementText: TextView = findViewById(R.id.textview_agreement)
        // LinkMovementMethod makes the links in the agreement text clickable.
        agreementText.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Returns silently until setupRecycler has created the apps adapter. The dialog shows that
     * same adapter instance, so selections made in it go through the callback set in setupRecycler
     * and update the hotseat list and the header count.
     */
    private fun showAppListDialog() {
        if (adapter == null) return
        val recyclerView = RecyclerView(this).apply {
            // Converts 12 dp to pixels; for example, a density of 2.75 gives 33 px of padding on
            // each side.
            val paddingDp = (12 * resources.displayMetrics.density).toInt()
            setPadding(paddingDp, paddingDp, paddingDp, paddingDp)
            layoutManager = LinearLayoutManager(this@OnBoardingActivity)
            adapter = this@OnBoardingActivity.adapter
        }

        val dialog = AlertDialog.Builder(
            ContextThemeWrapper(
                this,
                R.style.SplashListTheme
            )
        )
            .setTitle(R.string.ob_p3_apps_header)
            .setView(recyclerView)
            .setPositiveButton(R.string.btn_done, null)
            .create()

        dialog.show()
    }

    /**
     * Null until preStep3 inflates page 3 and calls setupRecycler. showAppListDialog checks for
     * that null.
     */
    var adapter: SelectAppsAdapter? = null

    /**
     * Wires the three page-3 lists: the hotseat preview, the selectable apps adapter and the
     * folder grid. The app list is loaded on an IO thread and handed to all three on the main
     * thread. The skip and add buttons save the hotseat choice and continue to afterStep3.
     */
    private fun setupRecycler() {
        val appCount = findViewById<AppCompatTextView>(R.id.title_app_hotseat)
        val hotlist: RecyclerView = findViewById(R.id.hotlist)
        val hotAdapter = HotseatAppsAdapter()
        hotlist.adapter = hotAdapter


        // Each selection change rewrites the header with the section text. A non-null allSelected
        // replaces the whole hotseat list; otherwise only the single app is added.
        val appsAdapter = SelectAppsAdapter(this) { app, allSelected, section ->
            appCount.text = getString(R.string.ob_p3_apps_header) + " (" + section + ")"
            if (allSelected != null) {
                hotAdapter.updateAllApps(allSelected)
            } else {
                hotAdapter.addApp(app)
            }
        }
        adapter = appsAdapter

        val folderList: RecyclerView = findViewById(R.id.folderList)
        val folderAdapter = FoldersAdapter()
        // The grid starts with 4 columns and is changed to the hotseat size once the app list has
        // loaded.
        val layoutManager = GridLayoutManager(this, 4)
        folderList.layoutManager = layoutManager
        folderList.adapter = folderAdapter
        findViewById<View>(R.id.btn_skip_apps).setOnClickListener {
            // Only fall back to the default apps when there are any
            val defaultApps = OBUtils.getDefaultAppsOnly(this)
            // Default apps are written only when some exist. In either case the click moves on to
            // afterStep3, leaving any earlier hotseat preferences as they were.
            if (defaultApps.isNotEmpty()) {
                val selectedPackages = OBUtils.getDefaultSelectedApps()

                // Update the UI adapters
                hotAdapter.resetApps(OBUtils.getDefaultApps())
                appsAdapter.resetApps(OBUtils.getDefaultApps())

                // Save to SharedPreferences
                val prefs = getSharedPreferences("hotseat", MODE_PRIVATE)
                // Stores the default packages as the hotseat set and clears no_all_apps, so this
                // path never leaves that flag set to true.
                prefs.edit()
                    .putStringSet("apps", selectedPackages.toSet())
                    .putBoolean("no_all_apps", false)
                    .apply()
            }

            // Proceed to the next step or finish onboarding
            afterStep3()
        }



        findViewById<View>(R.id.btn_add_apps).setOnClickListener {
            // Saves only when the hotseat adapter accepts the count against appsAdapter.max;
            // otherwise a toast shows that limit and the user stays on page 3.
            if (hotAdapter.canAdd(appsAdapter.max)) {
                val selectedApp = appsAdapter.getSelectedApp()
                val noAllApps = hotAdapter.removeAllApps()
                getSharedPreferences("hotseat", MODE_PRIVATE).edit().apply {
                    putStringSet("apps", selectedApp.toSet())
                    // no_all_apps is written only when removeAllApps reports true; otherwise any
                    // earlier value is left unchanged.
                    if (noAllApps) putBoolean("no_all_apps", true)
                }.apply()
                afterStep3()
            } else {
                Toast.makeText(this, getString(R.string.ob_toast_min, appsAdapter.max), Toast.LENGTH_SHORT).show()
            }
        }
        // The hotseat size sets every list dimension. For example, a size of 5 gives the header
        // "(5/5)", 2 hotseat slots (5/2 in integer division), a maximum of 5 selectable apps, 5
        // grid columns and 10 folder entries.
        AppExecutors.executeOnIoThread {
            val size = InvariantDeviceProfile.getHotSeatIconSize(this@OnBoardingActivity)
            var allPacks = OBUtils.getAllApps(this@OnBoardingActivity,  size)
            AppExecutors.executeOnMainThread {
                // The activity may have finished while the IO work ran, so the UI updates are
                // dropped to avoid touching views of a dead activity.
                if (isFinishing || isDestroyed)
                    return@executeOnMainThread
                loader.visibility = View.GONE
                appCount.text = getString(R.string.ob_p3_apps_header) + " (" + size + "/" + size + ")"
                val selectedApps = allPacks.filter { it.selected }
                hotAdapter.setApps(selectedApps , size/2)
                appsAdapter.setApps(allPacks, size)
                // A relayout is requested only when the size differs from the 4 columns the grid
                // was created with.
                if (size != 4) {
                    layoutManager.spanCount = size
                    layoutManager.requestLayout()
                }
                folderAdapter.setApps(allPacks, size*2)
            }
        }
    }

    /**
     * Starts the forward logo animation and keeps its final frame once it ends. Every button here
     * only forwards to onBackPressed, onLaunch or the permission handler.
     */
    private fun setupListeners() {
        animateBitmap.setOnAnimationEndListener {
            imageLogo.setImageResource(R.drawable.animation_logo_67)
        }
        animateBitmap.start()
        // Routing the on-screen back view through onBackPressed gives it the same step logic and
        // blocking flags as the system back key.
        back.setOnClickListener { onBackPressed() }
        btnStart.setOnClickListener { onLaunch() }
        findViewById<View>(R.id.btn_permission_read).setOnClickListener {
            splashPermissionHandler.onReadMoreClicked()
        }
        btnAllow.setOnClickListener {
            splashPermissionHandler.onAllowClicked()
        }
        btnSkipPermission.setOnClickListener {
            splashPermissionHandler.onSkipPermissionPressed()
        }
        skipFinish.setOnClickListener {
            splashPermissionHandler.onSkipAllPressed()
        }
    }

    /**
     * The agreement checkbox must be checked first. The consent form is shown at most once per
     * activity instance, and it continues through postConsent.
     */
    private fun onLaunch() {
        if (!cbAgreement.isChecked) {
            Toast.makeText(
                this,
                R.string.ob_toast_agreement,
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (hasConsentDone) {
            postConsent()
            return
        }
        ConsentHelper.initConsentForm(this) { postConsent() }
    }

    /**
     * Records that consent is done, then lets the permission handler decide, based on currentStep,
     * when to run showStep2.
     */
    private fun postConsent() {
        hasConsentDone = true
        splashPermissionHandler.onPostConsent(currentStep) {
            showStep2()
        }
    }

    /**
     * Hides back and skip, because step 1 has nowhere to go back to.
     */
    private fun showStep1() {
        currentStep = 1

        skipFinish.visibility = View.GONE
        back.visibility = View.GONE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.VISIBLE
        header2.visibility = View.GONE
        centerPage1.visibility = View.VISIBLE
        centerPage2.visibility = View.GONE
        footerPage1.visibility = View.VISIBLE
        footerPage2.visibility = View.GONE
        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }
    /**
     * Sets footerPage2 alpha back to 1 because animateToStep3 fades it to 0. Coming back from step
     * 3 would otherwise show an invisible footer.
     */
    private fun showStep2() {
        currentStep = 2
        back.visibility = View.VISIBLE
        skipFinish.visibility = View.VISIBLE
        welcomeContainer.visibility = View.VISIBLE
        header1.visibility = View.GONE
        header2.visibility = View.VISIBLE
        centerPage1.visibility = View.GONE
        centerPage2.visibility = View.VISIBLE
        footerPage1.visibility = View.GONE
        footerPage2.visibility = View.VISIBLE
        footerPage2.alpha = 1f
        page3.visibility = View.GONE
        page4.visibility = View.GONE
    }
    /**
     * An uninflated ViewStub still sits in a parent, and inflate() removes it from that parent. So
     * this returns true only on the first inflation, which lets callers do one-time wiring. A null
     * stub also returns false.
     */
    private fun inflateViewStub(stub: ViewStub?): Boolean {
        if (stub?.parent != null) {
            Log.d("ViewStub", "Inflated the ViewStub")
            stub.inflate()
            return true
        } else {
            Log.d("ViewStub", "ViewStub is already inflated.")
            return false
        }
    }


    private fun showHotseat() {
        showAppListDialog()
    }

    /**
     * Runs its setup only on the first inflation of page 3: the folder checkbox toggles the folder
     * views, the hotseat row opens the app list dialog, and setupRecycler starts loading apps.
     * Later calls find the stub already inflated and do nothing.
     */
    private fun preStep3() {
        if (inflateViewStub(findViewById(R.id.vs_page3))) {
            linFolderContent.visibility = View.VISIBLE
            // INVISIBLE is used instead of GONE when unchecking, so the folder area keeps its
            // space and the layout does not jump.
            cbFolder.setOnCheckedChangeListener {buttonView, isChecked ->
                if (isChecked) {
                    if (!linFolderContent.isVisible)
                        linFolderContent.visibility = View.VISIBLE
                    findViewById<View>(R.id.lin_folder).visibility = View.VISIBLE
                } else {
                    findViewById<View>(R.id.lin_folder).visibility = View.INVISIBLE
                    linFolderContent.visibility = View.INVISIBLE
                }
            }
            val linHotseat: View = findViewById(R.id.lin_hotseat)
            linHotseat.setOnClickListener {
                showHotseat()
            }
            findViewById<View>(R.id.lin_folder).setOnClickListener {
            }
            setupRecycler()
        }
    }

    /**
     * Only valid after vs_page3 has been inflated; preStep3 first reads it after a successful
     * inflation.
     */
    private val linFolderContent: View by lazy{ findViewById(R.id.lin_folder_content) }

    /**
     * Swaps the welcome container for page 3 and sets the logo to the final animation frame. If
     * setupRecycler's loader is still showing, it is hidden here as well.
     */
    private fun showStep3() {
        currentStep = 3
        welcomeContainer.visibility = View.GONE
        page3.visibility = View.VISIBLE
        page4.visibility = View.GONE
        skipFinish.visibility = View.VISIBLE
        loader.visibility = View.GONE
        imageLogo.setImageResource(R.drawable.animation_logo_67)
    }

    /**
     * An unchecked folder option records folder_added as true before leaving. A non-default theme
     * then goes to ApplyThemeActivity. Otherwise the wallpaper step is shown when the intro is
     * still pending and wallpapers are allowed; if not, open() runs directly without apply().
     */
    private fun afterStep3() {
        if (!cbFolder.isChecked) {
            getSharedPreferences("smart_folder", MODE_PRIVATE)
                .edit()
                .putBoolean("folder_added", true)
                .apply()
        }
        var pkg = themePackage
        if (!pkg.isNullOrEmpty() && pkg != packageName) {
            startActivity(
                Intent(this, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
            return
        }
        if (shouldShowIntroScreen() && CustomIconUtils.isWallpaperAllowed(this)) {
            showStep4()
        } else {
            open()
        }
    }

    /**
     * Shows page 4, and on its first inflation wires the two finish buttons and the previews.
     * Going back to step 3 and forward again keeps the listeners from the first visit.
     */
    private fun showStep4() {
        val hotseat = getSharedPreferences("hotseat", MODE_PRIVATE)
        val sets = hotseat.getStringSet("apps", HashSet())
        page4.visibility = View.VISIBLE
        page3.visibility = View.GONE
        skipFinish.visibility = View.GONE
        val inflated = inflateViewStub(findViewById<ViewStub>(R.id.vs_page4))
        loader.visibility = View.GONE
        awaitingLoadingPackageToAnimate = false
        currentStep = 4
        if (inflated) {
            findViewById<View>(R.id.btn_finish_wallpaper).setOnClickListener(View.OnClickListener {
                loader.setVisibility(View.VISIBLE)
                // On API 32 and lower with the current-wallpaper preview chosen, the wallpaper is
                // left alone and only the icon pack is applied. In every other case the bundled
                // wallpaper is set first, then blurred and updated, and then apply() runs on an IO
                // thread. On API 33 and up setupWallpaper attaches no selection listeners, so
                // updateWallpaper stays true.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2 && !updateWallpaper) {
                    AppExecutors.executeOnIoThread(Runnable {
                        LockSetting.get().setIconPack(packageName, "package")
                        apply()
                    })
                } else {
                    AppExecutors.executeInSequence(
                        Runnable { this.updateWallpaper() }, Runnable {
                            BlurImageTask.fetchAndUpdateWallpaper(this@OnBoardingActivity)
                            AppExecutors.executeOnIoThread(Runnable {
                                LockSetting.get().setIconPack(packageName, "package")
                                apply()
                            })
                        })
                }
            })
            // Finishes without touching the wallpaper. On API 32 and lower setupWallpaper hides
            // this button, so it is only reachable on the newer layout.
            findViewById<View>(R.id.btn_finish).setOnClickListener(View.OnClickListener {
                loader.setVisibility(View.VISIBLE)
                AppExecutors.executeOnIoThread(Runnable {
                    LockSetting.get().setIconPack(packageName, "package")
                    apply()
                })
            })
            setupWallpaper()
        }
    }

    /**
     * Ignored while a referrer package loads, an animation runs or a skip is in progress.
     * Otherwise it steps back one page (2 to 1, 3 to 2, 4 to 3), and only step 1 falls through to
     * the default finish.
     */
    override fun onBackPressed() {
        if (isLoadingReferrerPackage || starting || skipAll) {
            return
        }
        when (currentStep) {
            2 -> {
                showStep1()
                return
            }

            3 -> {
                showStep2()
                return
            }

            4 -> showStep3()
            else -> super.onBackPressed()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // The result is forwarded to the handler after the framework has processed it.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        splashPermissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the request code is passed on; the handler receives neither the result code nor the
        // data.
        splashPermissionHandler.onActivityResult(requestCode)
    }

    /**
     * From step 2 it plays the reversed logo animation and opens the apply flow when it ends,
     * keeping skipAll true meanwhile so back presses are ignored. From any other step the flag is
     * set and cleared right away, and the apply flow starts at once.
     */
    private fun skipAll() {
        if (skipAll) {
            return
        }
        skipAll = true
        if (currentStep == 2) {
            if (starting) {
                return
            }
            starting = true
            skipFinish.animate().alpha(0f).setDuration(300).start()
            animateBitmap.setReversing(true)
            animateBitmap.setOnAnimationEndListener {
                imageLogo.setImageResource(R.drawable.animation_logo_1)
                starting = false
                skipAll = false
                skipFinish.alpha = 1f
                skipFinish.visibility = View.INVISIBLE
                openApplyActivity()
            }
            animateBitmap.start()
            return
        }
        skipAll = false
        openApplyActivity()
    }

    /**
     * Has three outcomes. While a referrer package loads, it shows the loader once and waits for
     * onSuccessLoadingPackage to call it again. A foreign theme package goes to
     * ApplyThemeActivity. Otherwise it animates into step 3, unless an animation is already
     * running.
     */
    private fun animateToStep3() {
        if (isLoadingReferrerPackage) {
            if (!awaitingLoadingPackageToAnimate) {
                loader.visibility = View.VISIBLE
            }
            awaitingLoadingPackageToAnimate = true
        } else if (!themePackage.isNullOrEmpty() && themePackage != packageName) {
            startActivity(
                Intent(this, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
        } else if (!starting) {
            // If step 3 is already current, only its views are refreshed, with no animation and no
            // lock-screen change.
            if (currentStep == 3) {
                showStep3()
                return
            }
            starting = true
            footerPage2.animate().alpha(0f).setDuration(300).start()
            // Page 3 is inflated and starts loading apps before the reversed animation, so the
            // list can fill in while the logo plays.
            preStep3()
            skipFinish.visibility = View.INVISIBLE
            animateBitmap.setReversing(true)
            // Lock screen is enabled only when the box is still checked and drawing over other
            // apps is permitted; LockSetting is initialized again before AppSettings is changed.
            if (cbLockScreen.isChecked && PermissionUtils.canDrawLock(this)) {
                LockSetting.init(applicationContext)
                AppSettings.get().setLockScreenEnable(true)
            }
            animateBitmap.setOnAnimationEndListener {
                imageLogo.setImageResource(R.drawable.animation_logo_1)
                starting = false
                showStep3()
            }
            animateBitmap.start()
        }
    }

    /**
     * A null pack keeps the current themePackage and themeType. In every case the loading flag is
     * cleared, and a transition that was deferred by animateToStep3 runs now.
     */
    fun onSuccessLoadingPackage(pack: String?, type: String) {
        if (pack != null) {
            themePackage = pack
            themeType = type
        }
        isLoadingReferrerPackage = false
        if (awaitingLoadingPackageToAnimate) {
            awaitingLoadingPackageToAnimate = false
            animateToStep3()
        }
    }

    /**
     * Shows the loader, then either hands a foreign theme package to ApplyThemeActivity or resets
     * the icon pack to this app and runs apply() on an IO thread.
     */
    private fun openApplyActivity() {
        loader.visibility = View.VISIBLE
        var pkg = themePackage
        if (!pkg.isNullOrEmpty() && pkg != packageName) {
            startActivity(
                Intent(this, ApplyThemeActivity::class.java)
                    .putExtra("package", themePackage)
                    .putExtra("type", themeType)
            )
            finish()
        } else {
            AppExecutors.executeOnIoThread(Runnable {
                LockSetting.get().setIconPack(packageName, "package")
                apply()
            })
        }
    }

    /**
     * May be called from an IO thread. A null themePackage becomes this app's own package. On
     * first launch the icon pack is applied on a new "launcher-loader" looper thread and open()
     * runs on the UI thread when it completes. Later launches post open() to the main thread at
     * once.
     */
    private fun apply() {
        if (themePackage == null) {
            themePackage = packageName
        }
        if (SharedValues.isAppFirstLaunch(this)) {
            CustomIconUtils.setCurrentPack(applicationContext, themePackage, "package")
            // The LauncherAppState instance is obtained before the icon pack is applied on the
            // loader thread.
            LauncherAppState.getInstance(applicationContext)
            LooperExecutor(Executors.createAndStartNewLooper("launcher-loader")).execute(Runnable {
                CustomIconUtils.applyIconPack(
                    applicationContext
                ) {
                    runOnUiThread {
                        open()
                    }
                }
            })
            return
        }
        AppExecutors.executeOnMainThread(Runnable { this.open() })
    }

    /**
     * True only when the icon pack is the default one and the dismissed flag has never been set in
     * the prefs file.
     */
    private fun shouldShowIntroScreen(): Boolean {
        return isDefaultTheme() && !getSharedPreferences(
            "com.welrovan.smart.android.beta.prefs",
            MODE_PRIVATE
        )
            .getBoolean(INTRO_SCREEN_DISMISSED, false)
    }

    /**
     * A null or empty icon pack, or this app's own package, counts as the default theme.
     */
    private fun isDefaultTheme(): Boolean {
        val iconPack = LockSetting.get().iconPack
        return iconPack.isNullOrEmpty() || iconPack == packageName
    }

    /**
     * Clears the first-launch flag first, so any later apply() takes the short path. It then
     * launches this app's HOME activity in a fresh task. The finally block always finishes this
     * activity, even if both launch attempts fail.
     */
    private fun open() {
        SharedValues.setAppFirstLaunch(this, false)
        val intent: Intent = Intent("android.intent.action.MAIN")
        intent.addCategory("android.intent.category.HOME")
        try {
            // setFlags replaces any earlier flags with CLEAR_TASK, and addFlags then adds
            // NEW_TASK. CLEAR_TASK only takes effect together with NEW_TASK.
            intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
            )
            intent.setPackage(packageName)
            // The reload broadcast is limited to this app's package before the home screen starts.
            sendBroadcast(
                Intent(
                    "com.welrovan.smart.android.beta.ScreenRecieverService.RELOAD").setPackage("com.welrovan.smart.android.beta")
            )
            if (!isFinishing) {
                startActivity(intent)
            }
        } catch (e: java.lang.Exception) {
            try {
                // If the package-scoped HOME intent fails, it retries with the explicit Launcher
                // component; a second failure is swallowed.
                intent.setComponent(ComponentName(applicationContext, Launcher::class.java))
                if (!isFinishing) {
                    startActivity(intent)
                }
            } catch (ex: java.lang.Exception) {
            }
        } finally {
            finish()
        }
    }

    override fun onDestroy() {
        // Counterpart of SplashThemeUtils.onInit in onCreate.
        SplashThemeUtils.destroy()
        super.onDestroy()
    }

    /**
     * True means the bundled wallpaper will be set when finishing. Only the old layout's second
     * preview sets it to false.
     */
    private var updateWallpaper = true

    /**
     * Decodes the bundled wallpaper, sets it as the system wallpaper, suggests the default
     * dimensions, and passes the same bitmap to the lock color and wallpaper id helpers.
     * Exceptions are printed and not rethrown.
     */
    private fun updateWallpaper() {
        try {
            val wallpaperSize = WallpaperPickerActivity.getDefaultWallpaperSize(
                windowManager
            )
            val resId = R.drawable.single_wallpaper
            ImageUtils.isWallpaperBlurInProgress = true
            val wp = WallpaperManager.getInstance(this)
            val bmp: Bitmap = BitmapFactory.decodeResource(resources, resId)
            wp.setBitmap(bmp)
            wp.suggestDesiredDimensions(wallpaperSize.x, wallpaperSize.y)
            CustomIconUtils.setLockColor(bmp)
            ImageUtils.setWallpaperId(this, bmp)
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Builds the wallpaper previews in one of two layouts. API 33 and up shows a single rounded
     * preview. API 32 and lower shows two side-by-side choices: the bundled wallpaper and the
     * current system wallpaper.
     */
    private fun setupWallpaper() {
        val resourceId = R.drawable.single_wallpaper
        val point = WallpaperPickerActivity.getDefaultWallpaperSize(windowManager)
        val wallWidth: Int = point.x
        val cornerRadius: Float
        // This is the screen's aspect ratio as height over width; for example, 2400 / 1080 gives
        // about 2.22.
        var ratio = point.y * 1f / point.x
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            cornerRadius = resources.displayMetrics.density * 4
            val wrapper: View = findViewById(R.id.api_33)
            wrapper.visibility = View.VISIBLE
            findViewById<View>(R.id.api_old).visibility = View.GONE
            val wallpaperImage = findViewById<ImageView>(R.id.wallpaper)
            // post() waits for layout so that the wrapper height is known. With height 1200 and
            // the ratio capped at 2, the width is 600.
            wrapper.post {
                if (wrapper.height > 0) {
                    ratio = Math.min(2f, ratio)
                    val params = wrapper.layoutParams as FrameLayout.LayoutParams
                    val height = wrapper.height
                    val width = (height / ratio).toInt()
                    params.width = width
                    wrapper.layoutParams = params
                    loadBitmapInBackground(resourceId, width, height) { bitmap ->
                        val drawable: RoundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(resources, bitmap)
                        drawable.cornerRadius = cornerRadius
                        wallpaperImage.setImageDrawable(drawable)
                    }
                } else {
                    // If the wrapper has no height yet, the size comes from the screen width
                    // instead. For example, at density 3 the corner is 12 px, so the width is 1080
                    // - 60 = 1020 and the height is 1020 × 2.22 ≈ 2266, using the uncapped ratio.
                    val params = wallpaperImage.layoutParams as FrameLayout.LayoutParams
                    val width: Int = (wallWidth - 5 * cornerRadius).toInt()
                    val height = (width * ratio).toInt()
                    params.height = height
                    wallpaperImage.layoutParams = params
                    loadBitmapInBackground(resourceId, width, height) { bitmap ->
                        val drawable: RoundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(resources, bitmap)
                        drawable.cornerRadius = cornerRadius
                        wallpaperImage.setImageDrawable(drawable)
                    }
                }
            }
            return
        }
        val wallpaperImage = findViewById<ImageView>(R.id.wallpaper_1)
        val wallpaperImage2 = findViewById<ImageView>(R.id.wallpaper_2)
        findViewById<Button>(R.id.btn_finish_wallpaper).setText(R.string.ob_btn_finish)
        val selected1: View = findViewById(R.id.selected_1)
        val selected2: View = findViewById(R.id.selected_2)
        findViewById<View>(R.id.btn_finish).visibility = View.GONE
        findViewById<View>(R.id.api_33).visibility = View.GONE
        findViewById<View>(R.id.api_old).visibility = View.VISIBLE

        // Fetch density and calculate sizes
        val corner = (resources.displayMetrics.density * 16).toInt()
        cornerRadius = corner.toFloat()
        val width = (wallWidth / 2f - corner * 2.5f).toInt()
        var height: Int = (width * ratio).toInt()
        try {
            loadBitmapInBackground(resourceId, width, height) { bitmap ->
                val drawable: RoundedBitmapDrawable =
                    RoundedBitmapDrawableFactory.create(resources, bitmap)
                drawable.cornerRadius = corner / 2f
                wallpaperImage.setImageDrawable(drawable)
                val params = wallpaperImage.layoutParams as FrameLayout.LayoutParams
                params.height = height
                wallpaperImage.layoutParams = params
            }
            // Reads the current system wallpaper on an IO thread. On Marshmallow and above this
            // happens only if storage read permission is granted, otherwise the bitmap stays null;
            // an exception falls back to the built-in wallpaper.
            AppExecutors.executeOnIoThread(Runnable {
                val wallpaperManager = WallpaperManager.getInstance(applicationContext)
                var bitmap: Bitmap? = null
                try {
                    // Check permission and get current wallpaper
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ActivityCompat.checkSelfPermission(
                                applicationContext,
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            ) == PackageManager.PERMISSION_GRANTED
                        ) {
                            bitmap = Tool.drawableToBitmap(wallpaperManager.drawable)
                        }
                    } else {
                        bitmap = Tool.drawableToBitmap(wallpaperManager.drawable)
                    }
                } catch (ex: Exception) {
                    bitmap = Tool.drawableToBitmap(
                        WallpaperManager.getInstance(this@OnBoardingActivity).builtInDrawable
                    )
                }

                // Switch to main thread for UI changes
                val finalBitmap = bitmap
                AppExecutors.executeOnMainThread { // Match the preview height first
                    val params: FrameLayout.LayoutParams =
                        wallpaperImage2.layoutParams as FrameLayout.LayoutParams
                    params.height = height
                    wallpaperImage2.layoutParams = params

                    // Check if the bitmap is valid and not recycled
                    if (finalBitmap == null || finalBitmap.isRecycled) {
                        wallpaperImage2.alpha = 0.5f
                        wallpaperImage2.setImageDrawable(wallpaperImage.drawable)
                    } else {
                        // Extract thumbnail for the background image
                        AppExecutors.executeOnIoThread(Runnable {
                            val bm: Bitmap =
                                ThumbnailUtils.extractThumbnail(finalBitmap, width, height)

                            // Switch to main thread for setting the image
                            AppExecutors.executeOnMainThread(Runnable {
                                val drawable: RoundedBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(resources, bm)
                                drawable.cornerRadius = cornerRadius / 2f
                                wallpaperImage2.setImageDrawable(drawable)
                            })
                        })
                    }
                }
            })
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        // The first preview starts selected, which matches the initial updateWallpaper value of
        // true.
        wallpaperImage.isSelected = true
        // Choosing the bundled preview means the bundled wallpaper will be set on finish, and the
        // selection marker moves to it.
        wallpaperImage.setOnClickListener { v ->
            v.isSelected = true
            updateWallpaper = true
            selected1.visibility = View.VISIBLE
            selected2.visibility = View.INVISIBLE
            wallpaperImage2.isSelected = false
        }

        // Choosing the current wallpaper means the wallpaper is left unchanged on finish on API 32
        // and lower.
        wallpaperImage2.setOnClickListener { v ->
            v.isSelected = true
            updateWallpaper = false
            selected1.visibility = View.INVISIBLE
            selected2.visibility = View.VISIBLE
            wallpaperImage.isSelected = false
        }
    }

    /**
     * Helper function to extract thumbnail in the background
     */
    private fun loadBitmapInBackground(
        resourceId: Int, width: Int, height: Int,
        callback: (Bitmap) -> Unit
    ) {
        // Decodes the full resource and center-crops it to width × height on an IO thread. The
        // callback always runs on the main thread, so it may touch views.
        AppExecutors.executeOnIoThread(Runnable {
            val originalBitmap: Bitmap = BitmapFactory.decodeResource(resources, resourceId)
            val bitmap: Bitmap = ThumbnailUtils.extractThumbnail(originalBitmap, width, height)

            // Switch to main thread to execute callback with the resulting bitmap
            AppExecutors.executeOnMainThread(Runnable { callback(bitmap) })
        })
    }

    companion object {
        /**
         * shouldShowIntroScreen reads this key from the prefs file; this class never writes it.
         */
        private const val INTRO_SCREEN_DISMISSED = "launcher.intro_screen_dismissed"
    }
}
