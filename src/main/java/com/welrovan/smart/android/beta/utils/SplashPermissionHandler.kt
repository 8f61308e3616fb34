/*
 * Drives a splash-screen permission flow as a chain of steps. nextMissingStep rebuilds the first
 * unmet step from live permission checks on every call, and the lock-screen checkbox decides
 * whether the overlay, write-settings, accessibility and notification steps count. onAllowClicked
 * launches the request for that step. Results come back only through onRequestPermissionsResult
 * and onActivityResult, which recompute the step and launch the next one only when it differs from
 * currentStep. On API 23 to 32 the skip paths may first ask for storage and park their follow-up
 * in pendingAfterStorage, which onResume or a returning result releases once READ_EXTERNAL_STORAGE
 * is granted.
 */
package com.welrovan.smart.android.beta.utils

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.welrovan.smart.android.beta.lock.AccessibilityUtils
import com.welrovan.smart.android.beta.settings.AppSettings
import com.welrovan.smart.android.beta.snakegame.R
import com.welrovan.smart.android.beta.utils.PermissionUtils.IOnPermissionActivity
import com.welrovan.smart.android.beta.widget.ExpandableLayout

/**
 * cbLockScreen is both input and state: its checked value picks the permission list and the step
 * chain, and every skip path clears it.
 */
class SplashPermissionHandler(
    private val activity: Activity,
    private val cbLockScreen: CheckBox,
    private val onPostPermission: () -> Unit,
    private val onSkipAll: () -> Unit
) {

    /**
     * The constants follow the order in which nextMissingStep tests them; DONE means nothing is
     * missing for the current checkbox state.
     */
    private enum class Step { RUNTIME, OVERLAY, WRITE, ACCESSIBILITY, NOTIFICATION, DONE }
    /**
     * Follow-up to run once storage access is resolved: CONTINUE leads to continueInternal,
     * SKIP_ALL leads to onSkipAll.
     */
    private enum class PendingAfterStorage { CONTINUE, SKIP_ALL }
    /**
     * Last step a result handler launched. Comparing it with the recomputed step keeps a refused
     * step from being launched again in a loop. onAllowClicked never updates it.
     */
    private var currentStep: Step = Step.RUNTIME
    private var pendingAfterStorage: PendingAfterStorage? = null
    /**
     * Set only when the storage dialog started a request, and cleared by handlePostStorageIfNeeded
     * once READ_EXTERNAL_STORAGE is granted.
     */
    private var permissionRequestedForStorage = false
    /**
     * Becomes true on the first Allow tap and stays true; from then on buildPlan accepts coarse
     * location in place of fine location.
     */
    private var requested = false

    fun onAllowClicked() {
        // Set before nextMissingStep so the coarse-location rule already applies to this check.
        // For example, with coarse granted, fine refused and the rest granted, the runtime step
        // counts as met and the flow moves past RUNTIME.
        requested=true
        when (val step = nextMissingStep()) {
            Step.DONE -> continueInternal()
            Step.RUNTIME -> {
                val runtime = if (cbLockScreen.isChecked) runtimePermissionsLock() else runtimePermissionsNoLock()
                // The lock list and the no-lock list have their own codes.
                // onRequestPermissionsResult handles both the same way.
                val code = if (cbLockScreen.isChecked) IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL else IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL_NOLOCK
                // When nothing can be asked but something is refused, the alert differs by mode;
                // the no-lock alert gets a callback that continues as a skip.
                requestRuntimePermissionsOnce(runtime, code) {
                    if (cbLockScreen.isChecked) {
                        PermissionUtils.showAlertToDisabled(activity)
                    } else {
                        PermissionUtils.showAlertToNOLockDisabled(activity) { onSkipPermissionPressed() }
                    }
                }
            }
            // These steps are reached only in lock mode, because nextMissingStep returns DONE
            // right after RUNTIME otherwise.
            Step.OVERLAY -> PermissionUtils.startOverdraw(activity)
            Step.WRITE -> PermissionUtils.startWrite(activity)
            Step.ACCESSIBILITY -> PermissionUtils.showAccessibilityDialog(activity, null)
            Step.NOTIFICATION -> PermissionUtils.showNotificationDialog(activity)
        }
    }

    fun onSkipPermissionPressed() {
        // Clearing the checkbox switches nextMissingStep to the no-lock list and keeps
        // continueInternal from enabling the lock screen.
        cbLockScreen.isChecked = false


        // Storage is a runtime permission from API 23, and from API 33 the lists ask for
        // POST_NOTIFICATIONS instead, so only 23 to 32 take the storage detour.
        if (Build.VERSION.SDK_INT in 23..32) {
            if (PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                continueInternal()
            } else {
                pendingAfterStorage = PendingAfterStorage.CONTINUE
                showStorageDialog()
            }
            return
        }
        continueInternal()
    }

    fun onSkipAllPressed() {
        cbLockScreen.isChecked = false
        // Same storage detour as onSkipPermissionPressed, but the parked follow-up is onSkipAll
        // instead of continueInternal.
        if (Build.VERSION.SDK_INT in 23..32 && !PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            pendingAfterStorage = PendingAfterStorage.SKIP_ALL
            showStorageDialog()
        } else {
            onSkipAll()
        }
    }

    fun onReadMoreClicked() {
        showReadMoreDialog()
    }



    /**
     * Coming back from a settings screen resumes the activity, so the deferred storage action is
     * checked here as well as in the result callbacks.
     */
    fun onResume() {
        handlePostStorageIfNeeded()
    }

   fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
       println("PermissionsResult : $requestCode next: ${nextMissingStep()}")
       // PermissionUtils sees every result first, whatever the request code.
       PermissionUtils.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
       when (requestCode) {
           // The storage request releases the deferred action if storage is now granted.
           IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WALL -> {
               handlePostStorageIfNeeded()
               return true
           }
           IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL_NOLOCK, IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ALL -> {
               // Example: in lock mode with runtime now granted but overlay missing, next is
               // OVERLAY, which differs from RUNTIME, so currentStep moves on and the overlay
               // screen opens. If next is still RUNTIME, nothing is requested again and true is
               // returned.
               when (val next = nextMissingStep()) {
                   Step.DONE -> {
                       continueInternal(); return true
                   }
                   else -> {
                       if (currentStep != next) {
                           currentStep = next
                           // A new next step of RUNTIME has no launcher here and returns false,
                           // although currentStep was already updated.
                           when (next) {
                               Step.OVERLAY -> PermissionUtils.startOverdraw(activity)
                               Step.WRITE -> PermissionUtils.startWrite(activity)
                               Step.ACCESSIBILITY -> PermissionUtils.showAccessibilityDialog(activity, null)
                               Step.NOTIFICATION -> PermissionUtils.showNotificationDialog(activity)
                               else -> return false
                           }
                           return true
                       } else {
                           if (next == Step.DONE) continueInternal()
                           return true
                       }
                   }
               }
           }
           else -> return false
       }
   }

   fun onActivityResult(requestCode: Int): Boolean {
        // Runs the deferred storage action if one waits; otherwise continues if every step is
        // already satisfied.
        if (requestCode == IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING) {
            // Read before handlePostStorageIfNeeded, which clears the flag. When a deferred action
            // existed, it either just ran or still waits, so continueInternal must not also run
            // here.
            val deferred = permissionRequestedForStorage
            handlePostStorageIfNeeded()
            if (!deferred && nextMissingStep() == Step.DONE) continueInternal()
            return true
        }
        return when (requestCode) {
            IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_OVERLAY,
            IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE,
            IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY,
            IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION -> {
                // The step is recomputed instead of trusting the request code, so a step the user
                // declined stays next.
                val next = nextMissingStep()
                if (next == Step.DONE) {
                    continueInternal()
                    return true
                } else if (currentStep != next) {
                    currentStep = next
                    // Only WRITE, ACCESSIBILITY and NOTIFICATION are launched from here; a new
                    // next step of RUNTIME or OVERLAY is recorded in currentStep but returns
                    // false.
                    when (next) {
                        Step.WRITE -> PermissionUtils.startWrite(activity)
                        Step.ACCESSIBILITY -> PermissionUtils.showAccessibilityDialog(activity, null)
                        Step.NOTIFICATION -> PermissionUtils.showNotificationDialog(activity)
                        else -> return false
                    }
                    return true
                } else {
                    if (nextMissingStep() == Step.DONE) continueInternal()
                    return true
                }
            }
            else -> return false
        }
    }

    /**
     * The lock-mode list is the no-lock list plus READ_PHONE_STATE. From API 33,
     * POST_NOTIFICATIONS replaces the two storage permissions.
     */
    private fun runtimePermissionsLock(): MutableList<String> {
        val list = mutableListOf(
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list.add(Manifest.permission.POST_NOTIFICATIONS)
        else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return list
    }

    private fun runtimePermissionsNoLock(): MutableList<String> {
        val list = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CONTACTS
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) list.add(Manifest.permission.POST_NOTIFICATIONS)
        else {
            list.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        return list
    }

    /**
     * ask holds permissions a request can still prompt for, and disabled holds those
     * checkPermission reports as DISABLE; granted ones are in neither.
     */
    private data class Plan(val ask: List<String>, val disabled: List<String>)

    /**
     * Sorts permissions into the plan and drops ones another grant makes redundant.
     * READ_EXTERNAL_STORAGE comes before WRITE_EXTERNAL_STORAGE in both lists, so a granted or
     * disabled READ drops WRITE; for example, READ disabled gives disabled = [READ] and WRITE is
     * skipped.
     */
    private fun buildPlan(permissions: List<String>): Plan {
        val ask = mutableListOf<String>()
        val disabled = mutableListOf<String>()
        permissions.forEach { permission ->
            if (requested && permission == Manifest.permission.ACCESS_FINE_LOCATION &&
                PermissionUtils.hasPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
            ) return@forEach
            if (permission == Manifest.permission.WRITE_EXTERNAL_STORAGE &&
                (PermissionUtils.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ||
                        disabled.contains(Manifest.permission.READ_EXTERNAL_STORAGE))
            ) return@forEach
            if (permission == Manifest.permission.READ_EXTERNAL_STORAGE &&
                (PermissionUtils.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                        disabled.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            ) return@forEach
            when (PermissionUtils.checkPermission(activity, permission)) {
                PermissionUtils.PermissionState.PERMITTED -> Unit
                PermissionUtils.PermissionState.DISABLE -> disabled.add(permission)
                PermissionUtils.PermissionState.ASK -> ask.add(permission)
            }
        }
        return Plan(ask, disabled)
    }

    /**
     * Asks first. onDisabled runs only when nothing is askable but something is disabled. With
     * both lists empty the runtime step is met, and the flow continues if nothing else is missing.
     */
    private fun requestRuntimePermissionsOnce(
        permissions: List<String>,
        requestCode: Int,
        onDisabled: () -> Unit
    ) {
        // Below API 23 permissions are granted at install, so there is nothing to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val plan = buildPlan(permissions)
        if (plan.ask.isNotEmpty()) {
            PermissionUtils.requestPermissionsTracked(activity, plan.ask.toTypedArray(), requestCode)
        } else if (plan.disabled.isNotEmpty()) {
            onDisabled()
        } else {
            if (nextMissingStep() == Step.DONE) continueInternal()
        }
    }

    /**
     * Built fresh from live checks on each call, so it reflects grants made on other screens.
     * Without the checkbox, only the runtime list matters.
     */
    private fun nextMissingStep(): Step {
        val lockMode = cbLockScreen.isChecked
        val runtime = if (lockMode) runtimePermissionsLock() else runtimePermissionsNoLock()

        if (!isRuntimeGranted(runtime)) return Step.RUNTIME
        if (lockMode) {
            if (!PermissionUtils.canDraw(activity)) return Step.OVERLAY
            if (!PermissionUtils.canWrite(activity)) return Step.WRITE
            if (!AccessibilityUtils.isAccessibilityServiceEnabled(activity)) return Step.ACCESSIBILITY
            if (!PermissionUtils.hasNotification(activity)) return Step.NOTIFICATION
        }
        return Step.DONE
    }

    /**
     * Granted means an empty plan, so a permission buildPlan skipped as redundant counts as
     * granted.
     */
    private fun isRuntimeGranted(permissions: List<String>): Boolean {
        val plan = buildPlan(permissions)
        return plan.ask.isEmpty() && plan.disabled.isEmpty()
    }

    /**
     * The parameter shadows the field, and showPermissionStep is skipped when its value is 2.
     */
    fun onPostConsent(currentStep: Int, showPermissionStep: () -> Unit) {
        if (nextMissingStep() == Step.DONE) {
            continueInternal()
        } else {
            if (currentStep != 2) showPermissionStep()
        }
    }

    private fun handlePostStorageIfNeeded() {
        // Does nothing unless the storage dialog started a request. If storage is still not
        // granted, the flag stays set so a later onResume or result tries again.
        if (!permissionRequestedForStorage) return
        if (
            ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            == PackageManager.PERMISSION_GRANTED
        ) {
            permissionRequestedForStorage = false
            flushAfterStorage()
        }
    }

    /** Runs the action that was deferred until storage access was handled. */
    private fun flushAfterStorage() {
        // A null follow-up is treated like CONTINUE. The field is cleared afterwards so a later
        // flush cannot repeat onSkipAll.
        when (pendingAfterStorage) {
            PendingAfterStorage.CONTINUE -> continueInternal()
            PendingAfterStorage.SKIP_ALL -> onSkipAll()
            null -> continueInternal()
        }
        pendingAfterStorage = null
    }

    private fun continueInternal() {
        // The lock screen is enabled only when lock mode is still chosen and canDrawLock holds;
        // AppSettings is initialised with the application context before get() is used.
        if (cbLockScreen.isChecked && PermissionUtils.canDrawLock(activity)) {
            AppSettings.init(activity.applicationContext)
            AppSettings.get().setLockScreenEnable(true)
        }
        onPostPermission()
    }

    private fun showStorageDialog() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        val dialog = AlertDialog.Builder(
            ContextThemeWrapper(activity, com.welrovan.smart.android.beta.theme.R.style.ConsentDialogTheme)
        )
            .setTitle("${activity.getString(R.string.permission_dialog_title)} ${activity.getString(R.string.permission_title_storage)}")
            .setMessage(R.string.permission_desc_storage)
            .setPositiveButton(R.string.btn_continue) { _, _ ->
                if (PermissionUtils.onWallpaperPermission(activity)) {
                    // When onWallpaperPermission returns true, the follow-up waits for the storage
                    // grant and lock mode is cleared; otherwise the follow-up runs at once. Cancel
                    // runs neither, so the follow-up is not taken.
                    permissionRequestedForStorage = true
                    cbLockScreen.isChecked = false
                } else {
                    flushAfterStorage()
                }
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .create()

        // show is posted to the UI thread through runOnUiThread.
        activity.runOnUiThread { dialog.show() }
    }

    /**
     * Header model for one section of the read-more list: a string resource for the title and a
     * drawable resource for its icon.
     */
    data class Permission(val textId: Int, val iconId: Int)

    fun showReadMoreDialog() {
        val view = activity.layoutInflater.inflate(com.welrovan.smart.android.beta.R.layout.inclide_layout_permission, null)

        val expandableLayout = view.findViewById<ExpandableLayout>(com.welrovan.smart.android.beta.R.id.el)
        /**
         * The renderer casts parent models to Permission and child models to an Int string
         * resource, matching the Section<Permission, Int> objects added below; any other model
         * type would throw ClassCastException.
         */
        expandableLayout.setRenderer(
            com.welrovan.smart.android.beta.widget.R.layout.layout_parent_perm,
            com.welrovan.smart.android.beta.widget.R.layout.layout_child_perm,
            object : ExpandableLayout.Renderer<Any?, Any?> {
                override fun renderChild(view: View, model: Any?, parentPosition: Int) {
                    view.findViewById<TextView>(com.welrovan.smart.android.beta.R.id.tvChild)
                        .setText((model as Int))
                }

                override fun renderParent(view: View, model: Any?, isExpanded: Boolean, parentPosition: Int) {
                    model as Permission
                    view.findViewById<TextView>(com.welrovan.smart.android.beta.R.id.tvParent).setText(model.textId)
                    view.findViewById<ImageView>(com.welrovan.smart.android.beta.R.id.icon).setImageResource(model.iconId)
                    view.findViewById<View>(com.welrovan.smart.android.beta.R.id.arrow)?.setBackgroundResource(
                        if (isExpanded) com.welrovan.smart.android.beta.widget.R.drawable.arrow_up
                        else com.welrovan.smart.android.beta.widget.R.drawable.arrow_down
                    )
                }

                override fun updateState(parentIndex: Int, isExpanded: Boolean, view: View) {
                    // Uses the same arrow choice as renderParent, but without its null check on
                    // the arrow view.
                    view.findViewById<View>(com.welrovan.smart.android.beta.R.id.arrow).setBackgroundResource(
                        if (isExpanded) com.welrovan.smart.android.beta.widget.R.drawable.arrow_up
                        else com.welrovan.smart.android.beta.widget.R.drawable.arrow_down
                    )
                }
            }
        )

        /**
         * The storage section appears only below API 33, matching the lists, and starts expanded.
         * The other sections are shown in every mode, phone included.
         */
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val storage = ExpandableLayout.Section<Permission, Int>()
            storage.parent = Permission(
                R.string.permission_title_storage,
                com.welrovan.smart.android.beta.widget.R.drawable.ic_folder_black_24dp
            )
            storage.children = R.string.permission_desc_storage
            storage.expanded = true
            expandableLayout.addSection(storage)
        }

        val phone = ExpandableLayout.Section<Permission, Int>()
        phone.parent = Permission(
            R.string.permission_title_phone,
            com.welrovan.smart.android.beta.widget.R.drawable.ic_call_black_24dp
        )
        phone.children = R.string.permission_desc_phone
        expandableLayout.addSection(phone)

        val location = ExpandableLayout.Section<Permission, Int>()
        location.parent = Permission(
            R.string.permission_title_location,
            com.welrovan.smart.android.beta.widget.R.drawable.ic_place_black_24dp
        )
        location.children = R.string.permission_desc_location
        expandableLayout.addSection(location)

        val contact = ExpandableLayout.Section<Permission, Int>()
        contact.parent = Permission(
            R.string.permission_title_contact,
            com.welrovan.smart.android.beta.widget.R.drawable.ic_contacts_black_24dp
        )
        contact.children = R.string.permission_desc_contact
        expandableLayout.addSection(contact)

        val writer = ExpandableLayout.Section<Permission, Int>()
        writer.parent = Permission(
            R.string.permission_title_writesetting,
            com.welrovan.smart.android.beta.widget.R.drawable.ic_settings_applications_black_24dp
        )
        writer.children = R.string.permission_desc_writesetting
        expandableLayout.addSection(writer)

        val access = ExpandableLayout.Section<Permission, Int>()
        access.parent = Permission(
            R.string.permission_title_accessibility,
            com.welrovan.smart.android.beta.widget.R.drawable.ic_accessibility_new
        )
        access.children = R.string.permission_desc_accessibility
        expandableLayout.addSection(access)

        /**
         * Continue starts the same flow as onAllowClicked and Skip the same as
         * onSkipPermissionPressed; Cancel only dismisses.
         */
        val dialog = AlertDialog.Builder(activity)
            .setView(view)
            .setTitle(R.string.permission_dialog_title)
            .setPositiveButton(R.string.btn_continue) { _, _ -> onAllowClicked() }
            .setNegativeButton(R.string.btn_cancel, null)
            .setNeutralButton(R.string.btn_skip) { _, _ -> onSkipPermissionPressed()  }
            .create()

        activity.runOnUiThread { dialog.show() }
    }
}
