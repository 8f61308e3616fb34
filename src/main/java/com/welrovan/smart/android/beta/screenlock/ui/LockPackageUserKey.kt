/*
 * Pairs a package name with an app name; data-class equality compares both.
 */
package com.welrovan.smart.android.beta.screenlock.ui

data class LockPackageUserKey(
        val packageName: String,
        val appName: String,
)
