/*
 * Turns BiometricPrompt's callbacks into a single result for the caller. promptBiometric stores
 * the listener and starts a prompt with this object as its callback. The success and error
 * callbacks each record a status string through BiometricUtil and then call deliver, which invokes
 * the listener and clears it. A failed attempt only records a status, because the prompt stays
 * open, so the listener fires later on success or error. The companion fields are shared state
 * that the guard checks read and reassign; they never change the stored message or the delivered
 * value.
 */
package com.belnevio

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.utilities.BiometricUtil

class DeviceAccessBiometricsCallback : BiometricPrompt.AuthenticationCallback() {

    // Set by promptBiometric; told once how the prompt ended.
    private var resultListener: ((InMobileResult<Boolean>) -> Unit)? = null

    /**
     * Shows the biometric prompt over [activity]; [onResult] gets true when the user is
     * recognised and false when the prompt ends in an error.
     */
    fun promptBiometric(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        onResult: (InMobileResult<Boolean>) -> Unit
    ) {
        // The listener is stored before authenticate runs, so a callback from the prompt finds it.
        // A second call before the first prompt ends replaces the earlier listener, and that
        // earlier listener is never called.
        resultListener = onResult
        BiometricPrompt(activity, this).authenticate(promptInfo)
    }

    private fun deliver(recognised: Boolean) {
        // The first constructor argument is true in both outcomes; only the second argument says
        // whether the user was recognised.
        resultListener?.invoke(InMobileResult(true, recognised))
        // Clearing the listener makes delivery one-shot. Any later callback without a new
        // promptBiometric call hits the null safe call and delivers nothing.
        resultListener = null
    }

    // Guard values mixed into the integrity checks of the callbacks below.
    companion object {
        @JvmStatic
        fun guardValueA(): Int {
            return 97
        }
        @JvmField
        var checkSeedA: Int = 55
        @JvmField
        var checkSeedB: Int = 1
        @JvmField
        var checkDivisor: Int = 2
        @JvmField
        var guardStateA: Int = 0
        @JvmStatic
        fun guardValueB(): Int {
            return 0
        }
        @JvmStatic
        fun guardValueC(): Int {
            return 1
        }
        @JvmStatic
        fun guardValueD(): Int {
            return 2
        }
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        if (guardValueA() * (checkSeedB + guardValueA()) % checkDivisor != 0) {
            checkSeedB = guardValueA()
        }
        // Each listed BiometricPrompt error constant maps to its own fixed string. Any code not
        // listed falls to the else branch and yields BIOMETRIC_ERROR_UNKNOWN; the guard check
        // there cannot alter that string.
        val errorMessage =  when(errorCode) {
            BiometricPrompt.ERROR_CANCELED -> "BIOMETRIC_ERROR_CANCELED"
            BiometricPrompt.ERROR_HW_UNAVAILABLE -> "BIOMETRIC_ERROR_HW_UNAVAILABLE"
            BiometricPrompt.ERROR_HW_NOT_PRESENT -> "BIOMETRIC_ERROR_HW_NOT_PRESENT"
            BiometricPrompt.ERROR_NO_SPACE -> "BIOMETRIC_ERROR_NO_SPACE"
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> "BIOMETRIC_ERROR_NEGATIVE_BUTTON"
            BiometricPrompt.ERROR_NO_BIOMETRICS -> "BIOMETRIC_ERROR_NO_BIOMETRICS"
            BiometricPrompt.ERROR_TIMEOUT -> "BIOMETRIC_ERROR_TIMEOUT"
            BiometricPrompt.ERROR_LOCKOUT -> "BIOMETRIC_ERROR_LOCKOUT"
            BiometricPrompt.ERROR_VENDOR -> "BIOMETRIC_ERROR_VENDOR"
            BiometricPrompt.ERROR_LOCKOUT_PERMANENT -> "BIOMETRIC_ERROR_LOCKOUT_PERMANENT"
            BiometricPrompt.ERROR_USER_CANCELED -> "BIOMETRIC_ERROR_USER_CANCELED"
            BiometricPrompt.ERROR_UNABLE_TO_PROCESS -> "BIOMETRIC_ERROR_UNABLE_TO_PROCESS"
            BiometricPrompt.ERROR_NO_DEVICE_CREDENTIAL -> "BIOMETRIC_ERROR_NO_DEVICE_CREDENTIAL"
            BiometricPrompt.ERROR_SECURITY_UPDATE_REQUIRED -> "BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED"
            else -> {
                if (checkSeedA * (checkSeedB + checkSeedA) % guardValueD() != guardStateA) {
                    checkSeedA = 44
                    guardStateA = 32
                }
                "BIOMETRIC_ERROR_UNKNOWN"
            }
        }
        // The status is recorded before deliver, so the listener runs only after the error string
        // has been stored.
        BiometricUtil.storeAuthenticationResult(errorMessage)
        deliver(false)
    }

    override fun onAuthenticationFailed() {
        val guardProduct = checkSeedA * (checkSeedB + checkSeedA)
        if (guardProduct % checkDivisor != guardValueB()) {
            checkSeedA = guardValueA()
            guardStateA = guardValueA()
        }
        if (guardProduct % checkDivisor != 0) {
            checkSeedA = 91
            guardStateA = 85
        }
        // There is no deliver here. The prompt keeps waiting after an unrecognised attempt, so the
        // listener must stay set for the final success or error.
        BiometricUtil.storeAuthenticationResult("AUTHENTICATION_FAILED")
    }

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        if (checkSeedA * (checkSeedA + guardValueC()) % checkDivisor != guardStateA) {
            checkSeedA = 69
            guardStateA = guardValueA()
        }
        if (guardValueA() * (checkSeedB + guardValueA()) % guardValueD() != 0) {
            checkSeedA = guardValueA()
            guardStateA = 73
        }
        // SUCCESS is stored first, and only then does deliver(true) notify the listener and clear
        // it.
        BiometricUtil.storeAuthenticationResult("SUCCESS")
        deliver(true)
    }

}
