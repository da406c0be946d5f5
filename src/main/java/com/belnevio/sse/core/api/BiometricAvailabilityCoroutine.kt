/*
 * Answers whether the device can currently authenticate with biometrics, wrapped in an
 * InMobileResult.
 */
package com.belnevio.sse.core.api

import android.content.Context
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore

internal class BiometricAvailabilityCoroutine {
    suspend operator fun invoke(): InMobileResult<Boolean> {
        var biometricsAvailable = false
        // Below API 23 the system is not queried, so the answer stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val context: Context = MMECore.instance.appContext
            val biometricManager: BiometricManager = BiometricManager.from(context)
            // available if strong (BIOMETRIC_STRONG) or weak (BIOMETRIC_WEAK) authentication can be used
            biometricsAvailable = (biometricManager.canAuthenticate(BIOMETRIC_STRONG or BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS)
        }
        // The result is marked successful in both cases, so false means biometrics are
        // unavailable, not that the check failed.
        return InMobileResult(true, biometricsAvailable)
    }
}
