/*
 * Builds a settings screen that lists runtime permissions and special-access settings, shows a
 * granted or denied icon for each, and starts the matching grant flow when a row is tapped.
 * updatePermissions fills permissionMap with one Permission per PermissionKey, and initLayout
 * inflates a row for each entry and binds that row's check icon, so later updateState and updateUI
 * calls can refresh it. Results come back through the permission-result and activity-result
 * callbacks, which map a request code or a permission name back to an entry and query the system
 * again. Two Secure-settings observers refresh the accessibility and notification-access rows
 * while the screen is open, and onDestroy releases them.
 */
package com.welrovan.smart.android.beta.settings.ui

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.welrovan.smart.android.beta.lock.AccessibilityUtils
import com.welrovan.smart.android.beta.screenlock.NLService
import com.welrovan.smart.android.beta.snakegame.R
import com.welrovan.smart.android.beta.widget.R as WidgetR
import com.welrovan.smart.android.beta.theme.api.AppExecutors
import com.welrovan.smart.android.beta.utils.PermissionUtils
import com.welrovan.smart.android.beta.utils.Tool
import com.welrovan.smart.android.beta.weather.WeatherActivity
import com.welrovan.smart.androidx.search.utils.SearchFactory
import com.welrovan.smart.androidx.utils.SettingsObserver

class PermissionsCheckFragment : BaseSettingFragment() {

    /**
     * Ordinals double as row indices: initLayout passes key.ordinal to onClick, which adds it to
     * the check request code, and onActivityResultHandle subtracts that code to recover the key.
     * Reordering or inserting constants therefore changes which key a returning code maps to.
     */
    enum class PermissionKey {
        Phone, Location, Contacts, Storage_PNotification, Write, Notification, Battery, Accessibility
    }

    /**
     * After onCreateView, at most one of these two observers is non-null.
     */
    private var accessibilityServiceObserver: AccessibilityServiceObserver? = null
    private var mIconBadgingObserver: IconBadgingObserver? = null

    /**
     * Holds the rows for ordinary runtime permissions, while specialView holds the special-access
     * rows; initLayout skips a row whose container is null.
     */
    private var mainView: LinearLayout? = null
    private var specialView: LinearLayout? = null

    override val titleRes = R.string.title_permissions
    /**
     * Entries are only added, never removed. Below Android M only Notification, Battery and
     * Accessibility are present, so lookups of the other keys return null and the branches that
     * use them do nothing.
     */
    private val permissionMap = HashMap<PermissionKey, Permission>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(WidgetR.layout.fragment_permissions_check, container, false)
        mainView = root.findViewById(WidgetR.id.lin_main)
        specialView = root.findViewById(WidgetR.id.lin_special)
        // Must run after mainView and specialView are assigned, because initLayout reads them to
        // pick each row's parent.
        updatePermissions()

        // At most one observer is registered. The accessibility observer wins when the service is
        // off. The notification-listener observer is used only when accessibility is on and
        // notification access is missing. None is registered when both are granted. A recreated
        // view first releases the observer of the previous one.
        activity?.let { act ->
            accessibilityServiceObserver?.unregister()
            mIconBadgingObserver?.unregister()
            if (!AccessibilityUtils.isAccessibilityServiceEnabled(act)) {
                accessibilityServiceObserver =
                    AccessibilityServiceObserver(act, this).also { it.register(ACCESSIBILITY_KEY) }
            } else if (!PermissionUtils.hasNotification(act)) {
                mIconBadgingObserver = IconBadgingObserver(act.contentResolver, this).also { it.register(NOTIFICATION_ENABLED_LISTENERS) }
            }
        }
        return root
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val activity = activity ?: return
        permissionMap.forEach {
            // Special-access entries hold sentinel strings such as "Write" instead of manifest
            // permission names, so they are excluded from this match.
            if (!it.value.specialAccess && permissions.contains(it.value.permission)) {
                println("PermissionsResult ${it.key} ${it.value.permission}")
                // The state is queried again from the system; grantResults is not read.
                val hasPerm = it.value.updateState(activity)
                it.value.updateUI(hasPerm)
                if (hasPerm) { // allow permission
                    if (it.key == PermissionKey.Contacts) {
                        // reload contacts if perm allowed
                        SearchFactory.getInstance(activity).reloadAllContacts()
                    } else if (it.key == PermissionKey.Location) {
                        // Only a grant sets this static flag; a denial leaves it as it was.
                        WeatherActivity.isWeatherChanged = true
                    }
                }
            }
        }
    }

    /**
     * Routes returns from settings screens. The four special-access codes each refresh one row,
     * and any other code is decoded as an offset from the check code. resultCode and data are not
     * read; the state comes from querying the system again.
     */
    fun onActivityResultHandle(requestCode: Int, resultCode: Int, data: Intent?) {
        val activity = activity ?: return

        when (requestCode) {
            // battery optimization
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY -> {
                // Each branch does nothing when its key has no entry, which is the case for Write
                // below Android M.
                permissionMap[PermissionKey.Battery]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // write settings
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE -> {
                permissionMap[PermissionKey.Write]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // accessibility
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY -> {
                permissionMap[PermissionKey.Accessibility]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // notification access
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION -> {
                permissionMap[PermissionKey.Notification]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // runtime permissions are requested with code 991 + key index
            else -> {
                print("ActivityResult index")
                val index = (requestCode - PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_CHECK)
                // Codes below 991 or past the last key fall through with no effect. For example,
                // 995 gives index 4, the ordinal of Write.
                if (index >= 0 && index < PermissionKey.values().size) {
                    val key = PermissionKey.values()[index]
                    print("\t $key ")
                    permissionMap[key]?.let {
                        print("\t ${it.permission}")
                        val granted = it.updateState(activity)
                        println("\t $granted")
                        it.updateUI(granted)
                        if (granted) { // allow permission
                            if (key == PermissionKey.Contacts) {
                                // reload contacts if perm allowed
                                SearchFactory.getInstance(activity).reloadAllContacts()
                            } else if (key == PermissionKey.Location) {
                                WeatherActivity.isWeatherChanged = true
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the same four special-access codes as onActivityResultHandle, plus a code that
     * refreshes every entry at once. Unlike that method, it ignores all other codes instead of
     * decoding them as key offsets.
     */
    fun onRequestPermissionsResultHandle(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val activity = activity ?: return
        when (requestCode) {
            // battery optimization
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_BATTERY -> {
                permissionMap[PermissionKey.Battery]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // write settings
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_WRITE -> {
                permissionMap[PermissionKey.Write]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // accessibility
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_ACCESSIBILITY -> {
                permissionMap[PermissionKey.Accessibility]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // notification access
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_NOTIFICATION -> {
                permissionMap[PermissionKey.Notification]?.let {
                    it.updateUI(it.updateState(activity))
                }
            }

            // all permissions
            PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_APPSETTING -> {
                // Walks every entry, special ones included, so a change made on the app's settings
                // page shows up in any row.
                permissionMap.forEach { entry ->
                    print("\t ${entry.key} ")
                    entry.value.let {
                        print("\t ${it.permission}")
                        val granted = it.updateState(activity)
                        println("\t $granted")
                        it.updateUI(granted)
                        if (granted) { // allow permission
                            if (entry.key == PermissionKey.Contacts) {
                                // reload contacts if perm allowed
                                SearchFactory.getInstance(activity).reloadAllContacts()
                            } else if (entry.key == PermissionKey.Location) {
                                WeatherActivity.isWeatherChanged = true
                            }
                        }
                    }
                }
            }
            else -> {

            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        onActivityResultHandle(requestCode, resultCode, data)
    }

    /**
     * Both observers are unregistered and cleared before the base call, so a settings change after
     * destruction no longer reaches this fragment.
     */
    override fun onDestroy() {
        accessibilityServiceObserver?.unregister()
        accessibilityServiceObserver = null
        mIconBadgingObserver?.unregister()
        mIconBadgingObserver = null
        super.onDestroy()
    }

    /**
     * The serviceEnabled argument is not read. The row is refreshed through updateState, which
     * asks PermissionUtils.hasNotification, so the icon follows that check even if the observer's
     * own string match disagrees.
     */
    fun onNotificationSettingChanged(serviceEnabled: Boolean) {
        activity?.let { act ->
            permissionMap[PermissionKey.Notification]?.let {
                it.updateUI(it.updateState(act))
            }
        }
    }

    /**
     * Refreshes the accessibility row on every change to the observed setting and ignores the
     * enabled flag it receives.
     */
    class AccessibilityServiceObserver(context: Context, private val fragment: PermissionsCheckFragment) :
        SettingsObserver.Secure(context.contentResolver) {
        override fun onSettingChanged(keySettingEnabled: Boolean) {
            fragment.updateAdvanced()
        }
    }

    /**
     * Does nothing once the fragment no longer has an activity.
     */
    private fun updateAdvanced() {
        activity?.let { act ->
            permissionMap[PermissionKey.Accessibility]?.let {
                it.updateUI(it.updateState(act))
            }
        }
    }

    /**
     * Decides whether this app's NLService appears in the enabled-listeners setting and reports
     * the result to the fragment.
     */
    private class IconBadgingObserver(private val mResolver: ContentResolver, val fragment: PermissionsCheckFragment) :
            SettingsObserver.Secure(mResolver) {
        /**
         * Starts from Tool.isNotificationEnabled and is overwritten on each change callback; it is
         * only passed on to onNotificationSettingChanged.
         */
        private var serviceEnabled = Tool.isNotificationEnabled(fragment.activity)

        override fun onSettingChanged(enabled: Boolean) {
            val activity = fragment.activity ?: return
            // When enabled, the raw setting string is searched as a substring for the service's
            // component name, first in its full form and then in its short form. A null setting
            // counts as not enabled.
            if (enabled) {
                val value =
                Settings.Secure.getString(mResolver, NOTIFICATION_ENABLED_LISTENERS)
                val cn = ComponentName(activity, NLService::class.java)
                var enable = false
                if (value != null) {
                    enable = value.contains(cn.flattenToString())
                    if (!enable) {
                        // listeners may also be stored as short component names
                        enable = value.contains(cn.flattenToShortString())
                    }
                }
                serviceEnabled = enable
                fragment.onNotificationSettingChanged(serviceEnabled)

            } else {
                serviceEnabled = false
                fragment.onNotificationSettingChanged(serviceEnabled)
            }

        }
    }

    /**
     * Models one row: resource ids for its title, icon and description, a manifest permission name
     * or special-access sentinel, and the last queried state.
     */
    inner class Permission(val textId: Int, val iconId: Int, val descId: Int, val permission: String, val specialAccess: Boolean = false) {
        /**
         * Holds the last result of updateState; onClick reads it right after refreshing.
         */
        private var check: Boolean = false
        /**
         * Assigned by updateView; until then updateUI does nothing.
         */
        private var parent: ImageView? = null

        fun updateView(parent: ImageView) {
            this.parent = parent
        }

        /**
         * The argument only chooses the icon and does not change the stored state, so callers pass
         * the value that updateState just returned.
         */
        fun updateUI(check: Boolean) {
            parent?.setImageResource(if (check) WidgetR.drawable.ic_settings_allowed else WidgetR.drawable.ic_settings_denied_close)
        }

        /**
         * Special-access entries dispatch on their sentinel string, and an unknown sentinel falls
         * back to a runtime permission check; ordinary entries are always checked as manifest
         * permissions. The result is stored in check and returned.
         */
        fun updateState(activity: Activity): Boolean {
            check = if (this.specialAccess) {
                when(this.permission) {
                    "BatteryOpt" -> {
                        PermissionUtils.isBatteryOptimizationDisabled(activity)
                    }

                    "Write" -> {
                        PermissionUtils.canWrite(activity)
                    }

                    "Accessibility" -> {
                        AccessibilityUtils.isAccessibilityServiceEnabled(activity)
                    }

                    "Access" -> {
                        PermissionUtils.hasNotification(activity)
                    }

                    else -> {
                        PermissionUtils.hasPermission(activity, this.permission)
                    }
                }
            } else {
                PermissionUtils.hasPermission(activity, permission)
            }

            return check
        }

        /**
         * Refreshes the state first, so an already granted permission only shows a toast. Each
         * special-access sentinel opens its own system screen or dialog and returns; its outcome
         * arrives later through the activity-result or observer paths.
         */
        fun onClick(fragment: Fragment, keyIndex: Int) {
            val activity = fragment.activity ?: return
            updateState(activity)
            if (check) {
                Toast.makeText(activity, "Permission already allowed", Toast.LENGTH_LONG).show()
                return
            }

            when(this.permission) {
                "BatteryOpt" -> {
                    PermissionUtils.openBatteryOptimization(activity)
                    return
                }

                "Write" -> {
                    PermissionUtils.showAlertForLockScreenWrite(activity)
                    return
                }

                "Accessibility" -> {
                    AccessibilityUtils.handleAccessibility(activity, R.string.pref_accessibility_explanation_lock, null)
                    return
                }

                "Access" -> {
                    PermissionUtils.showNotificationDialog(activity)
                    return
                }
            }

            // The permission state is computed on the IO thread and acted on from the main thread,
            // where the toast and the permission request must run.
            AppExecutors.executeOnIoThread({
                val perState = PermissionUtils.checkPermission(activity, this.permission)
                AppExecutors.executeOnMainThread({
                    // A DISABLE state shows a toast naming this row and opens the app settings
                    // page; any other state asks for the permission through the system dialog.
                    if (perState == PermissionUtils.PermissionState.DISABLE) {
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.msg_toast_permission, activity.getString(this.textId)),
                            Toast.LENGTH_LONG
                        ).show()
                        PermissionUtils.openSetting(activity)
                    } else {
                        // Below Android M nothing is requested, but runtime entries are never
                        // created there. For Contacts, ordinal 2, the code is the check base plus
                        // 2, the offset that onActivityResultHandle decodes back to index 2.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // request code is 991 + key index
                            fragment.requestPermissions(arrayOf(this.permission), keyIndex + PermissionUtils.IOnPermissionActivity.REQUEST_CODE_PERMISSIONS_CHECK)
                        }
                    }
                })
            })
        }
    }

    /**
     * Special-access rows go into specialView and the others into mainView. The row is attached
     * and its check icon bound before the activity check, so with no activity the row stays with
     * its layout defaults and no click listener.
     */
    private fun initLayout(permission: Permission, keyIndex: Int) {
        val root = (if (permission.specialAccess) specialView else mainView) ?: return
        val item = layoutInflater.inflate(WidgetR.layout.layout_item_permission, root, false)
        val title = item.findViewById<TextView>(WidgetR.id.title_perm)
        val sub = item.findViewById<TextView>(WidgetR.id.subtitle_perm)
        val check = item.findViewById<ImageView>(WidgetR.id.image_check)
        val icon = item.findViewById<ImageView>(WidgetR.id.image_icon)

        root.addView(item)
        permission.updateView(check)
        val activity = activity ?: return
        // State is queried once here so the first icon is correct; later refreshes come from the
        // callbacks and observers.
        val state = permission.updateState(activity)
        title.setText(permission.textId)
        sub.setText(permission.descId)
        icon.setImageResource(permission.iconId)
        permission.updateUI(state)
        item.findViewById<View>(WidgetR.id.lin_click).setOnClickListener {
            permission.onClick(this, keyIndex)
        }
    }

    /**
     * Creates the entries, then one row per entry. Each call replaces the map entries with new
     * Permission objects bound to the rows of the current view.
     */
    private fun updatePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            permissionMap[PermissionKey.Phone] = Permission(
                R.string.permission_title_phone,
                WidgetR.drawable.ic_call_black_24dp,
                R.string.permission_desc_phone,
                "android.permission.READ_PHONE_STATE"
            )

            permissionMap[PermissionKey.Location] = Permission(
                R.string.permission_title_location,
                WidgetR.drawable.ic_place_black_24dp,
                R.string.permission_desc_location,
                "android.permission.ACCESS_FINE_LOCATION"
            )

            permissionMap[PermissionKey.Contacts] = Permission(
                R.string.permission_title_contact,
                WidgetR.drawable.ic_contacts_black_24dp,
                R.string.permission_desc_contact,
                "android.permission.READ_CONTACTS"
            )

            // On Android 13 and later this slot holds the notification-posting permission instead
            // of storage, so the same key and ordinal stand for different permissions depending on
            // API level.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_storage,
                    WidgetR.drawable.ic_folder_black_24dp,
                    R.string.permission_desc_storage,
                    "android.permission.READ_EXTERNAL_STORAGE"
                )
            } else {
                permissionMap[PermissionKey.Storage_PNotification] = Permission(
                    R.string.permission_title_post_notification,
                    WidgetR.drawable.ic_notifications_active,
                    R.string.permission_desc_post_notification,
                    "android.permission.POST_NOTIFICATIONS"
                )
            }

            // Write is created only on Android M and later, unlike the three special-access
            // entries that follow.
            permissionMap[PermissionKey.Write] = Permission(
                R.string.permission_title_writesetting,
                WidgetR.drawable.ic_settings_applications_black_24dp,
                R.string.permission_desc_writesetting,
                "Write",
                true
            )
        }

        permissionMap[PermissionKey.Notification] = Permission(
            R.string.permission_title_read_notification,
            WidgetR.drawable.ic_settings_badge,
            R.string.permission_desc_read_notification,
            "Access",
            true
        )

        permissionMap[PermissionKey.Battery] = Permission(
            R.string.permission_title_nokill,
            WidgetR.drawable.icon_battery_optimal,
            R.string.permission_desc_nokill,
            "BatteryOpt",
            true
        )

        permissionMap[PermissionKey.Accessibility] = Permission(
            R.string.permission_title_accessibility,
            WidgetR.drawable.ic_accessibility,
            R.string.permission_desc_accessibility,
            "Accessibility",
            true
        )

        // Rows appear in the HashMap's iteration order, which is not tied to enum declaration
        // order. Each row gets the key's ordinal, so its request code still maps back to the right
        // key.
        permissionMap.keys.forEach { key ->
            permissionMap[key]?.let {
                initLayout(it, key.ordinal)
            }
        }
    }

    /**
     * These Secure-settings keys are passed to the observers' register calls, and
     * IconBadgingObserver also reads the listener list directly.
     */
    companion object {
        /**
         * The enabled notification listeners key.
         */
        const val NOTIFICATION_ENABLED_LISTENERS = "enabled_notification_listeners"

        /**
         * The enabled accessibility services key.
         */
        const val ACCESSIBILITY_KEY = "enabled_accessibility_services"
    }
}
