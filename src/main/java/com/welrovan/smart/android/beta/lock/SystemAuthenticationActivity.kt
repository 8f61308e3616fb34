package com.welrovan.smart.android.beta.lock

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.welrovan.smart.android.beta.snakegame.R

import java.util.concurrent.Executor

/**
 * Asks for the device credential, falling back to biometrics. The outcome goes out as a broadcast
 * action (SYSTEM_AUTH_SUCCESS, _FAILED or _ERROR) scoped to this package.
 */
class SystemAuthenticationActivity : FragmentActivity() {
    private var createTime: Long = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The "passcode" extra selects passcode wording over pattern wording; it defaults to
        // pattern.
        val isPasscode = intent.getBooleanExtra("passcode", false)
        // Uses uptime for the one-second check in onActivityResult. For example, created at 5000
        // ms with a result at 5600 ms gives 600 < 1000, so ERROR is sent whatever the resultCode.
        // A recreated activity keeps the time of its first launch.
        createTime = savedInstanceState?.getLong("createTime") ?: SystemClock.uptimeMillis()
        try {
            val keyguardManager =
                getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            if (keyguardManager.isKeyguardSecure) {
                val intent =
                    keyguardManager.createConfirmDeviceCredentialIntent(
                        getString(if (isPasscode) R.string.reset_lock_title_passcode else R.string.reset_lock_title_pattern),
                        getString(if (isPasscode) R.string.reset_lock_msg_passcode else R.string.reset_lock_msg_pattern)
                    )
                // A null intent means no credential screen is available, so the code falls through
                // to biometrics. After a recreation the credential screen is still up and its result
                // comes back here, so it is not launched again.
                if (intent != null) {
                    if (savedInstanceState == null) startActivityForResult(intent, CODE_AUTHENTICATION_VERIFICATION)
                    return
                }
            }
            // Biometrics are used only when the credential screen could not be launched.
            if (BiometricManager.from(this).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                val executor: Executor = ContextCompat.getMainExecutor(this)
                val biometricPrompt = BiometricPrompt(
                    this,
                    executor,
                    getAuthenticationCallback()
                )
                biometricPrompt.authenticate(buildBiometricPrompt(isPasscode))
                return
            }
        } catch (ignored: Exception) {
        }

        // Reached when neither path starts or one of them throws; the caller still receives ERROR.
        Log.e("SystemAu..vity", "onCreate: finished without action")
        sendResult("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR")
        finish()
    }


    private fun getAuthenticationCallback(): BiometricPrompt.AuthenticationCallback {
        return object : BiometricPrompt.AuthenticationCallback() {
            private val TAG: String = "Biometric"

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                Log.e(TAG, "Error code: $errorCode" + "error String: $errString")
                super.onAuthenticationError(errorCode, errString)
                // sendResult also finishes the activity, so an error ends the flow.
                sendResult("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR")
            }

            //onAuthenticationSucceeded is called when a biometric is valid
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                Log.i(TAG, "onAuthenticationSucceeded")

                super.onAuthenticationSucceeded(result)

                sendResult("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS")
            }


            //onAuthenticationFailed is called when a biometric is invalid
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // Each rejected biometric read sends FAILED and finishes, so one bad attempt ends
                // the flow.
                sendResult("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_FAILED")
            }
        }
    }


    private fun buildBiometricPrompt(isPasscode: Boolean): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(if (isPasscode) R.string.reset_lock_title_passcode else R.string.reset_lock_title_pattern))
            .setDescription(
                getString(
                    if (isPasscode) R.string.reset_lock_msg_passcode else R.string.reset_lock_msg_pattern
                )
            )
            .setNegativeButtonText(getString(R.string.btn_cancel))
            .build()
    }

    companion object {
        const val CODE_AUTHENTICATION_VERIFICATION = 1001
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.e("onActivityResult", "requestCode: $requestCode" + "resultCode: $resultCode")

        // Results for other request codes are passed on unchanged.
        if (requestCode != CODE_AUTHENTICATION_VERIFICATION) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        /*
         * A result that arrives within a second of creation is treated as an error.
         */if (SystemClock.uptimeMillis() - createTime < 1000) sendResult("com.welrovan.smart.android.beta.action.SYSTEM_AUTH_ERROR") else sendResult(
            if (resultCode == RESULT_OK) "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_SUCCESS" else "com.welrovan.smart.android.beta.action.SYSTEM_AUTH_FAILED"
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("createTime", createTime)
    }

    private fun sendResult(action: String) {
        // setPackage limits delivery to receivers inside this app.
        val intent = Intent(action).setPackage(packageName)
        sendBroadcast(intent)
        finish()
    }

    /**
     * Back is swallowed so the user cannot leave without a result being broadcast.
     */
    override fun onBackPressed() {
        // Back press is ignored
    }

}
