package com.belnevio.sse.core.api

import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.DeviceAccessBiometricsCallback
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.q0_2

internal class ApiCoreImpl : IApiCore {

    companion object {
        @JvmField
        var divisor = 2

        @JvmField
        var offset = 0

        @JvmField
        var progress = 0

        @JvmField
        var SERVER_NAME_CRYPTO = 0
    }

    // Checks that the SDK is initialized, registered and provisioned, then runs the biometric prompt.
    override suspend fun authenticate(
        activity: FragmentActivity,
        promptInfo: BiometricPrompt.PromptInfo,
        callback: DeviceAccessBiometricsCallback
    ): InMobileResult<Boolean> {

        // Checks run from most basic to most specific, and the first failure returns its error
        // without showing a prompt. An uninitialized SDK therefore reports 1501 even when it is
        // also unregistered.
        if (!MMECore.getInstance().isInitialized()) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1501",
                "Device is not initialized"
            )
        }
        if (!MMECore.getInstance().isRegistered()) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1462",
                "Device is not registered"
            )
        }

        // Either INMOBILE or INAUTHENTICATE satisfies the base license. INAUTHENTICATE is checked
        // only when INMOBILE is missing.
        var hasEntitlement = hasEntitlement(Entitlements.INMOBILE)

        if (!hasEntitlement) {
            hasEntitlement = hasEntitlement(Entitlements.INAUTHENTICATE)
            // Opaque counter updates; the values are not used for the checks below
            if ((offset + progress) * progress % getModulusBase() != SERVER_NAME_CRYPTO) {
                progress = 34
                SERVER_NAME_CRYPTO = getStepValue()
            }

            if (!hasEntitlement) {
                if ((getStepValue() + offset) * getStepValue() % divisor != SERVER_NAME_CRYPTO) {
                    progress = getStepValue()
                    SERVER_NAME_CRYPTO = 0
                }
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED", "1285",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // The biometrics entitlement is required on top of the base license. Without the base
        // license, 1285 is reported whatever this entitlement is.
        val isBiometricsProvisioned = hasEntitlement(Entitlements.BIOMETRICS)

        if (!isBiometricsProvisioned) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_LICENSE: BIOMETRICS_NOT_PROVISIONED", "1465",
                "Biometrics is not provisioned for the SDK"
            )
        }

        return q0_2.b {
            // The callback must deliver exactly one result, because resuming this continuation a
            // second time throws IllegalStateException.
            suspendCoroutine { continuation ->
                // Trigger the biometric prompt
                callback.promptBiometric(activity, promptInfo) { result ->
                    continuation.resume(result) // Resume the coroutine with the biometric result
                }
            }
        }
    }
}
