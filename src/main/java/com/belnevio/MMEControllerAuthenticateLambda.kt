/*
 * Records an API usage stat, then has the core controller run biometric authentication with the
 * given prompt info and callback. It returns the Boolean result, or calls prependCode("7018") on
 * the returned error and throws that error.
 */
package com.belnevio

import android.app.Application
import androidx.biometric.BiometricPrompt
import androidx.fragment.app.FragmentActivity
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

internal class MMEControllerAuthenticateLambda(
    private val application: Application,
    private val fragmentHost: FragmentActivity,
    private val promptCallback: BiometricPrompt.PromptInfo,
    private val callback: DeviceAccessBiometricsCallback
) {
    suspend operator fun invoke(): Boolean {
        ApiStats.store(
            "a_apiStatsMMEControllerauthenticate",
            "MMEController:authenticate:"
        )
        val result = MMECore.getInstance().mmeController.authenticate(application, fragmentHost, promptCallback, callback)
        // This branch needs both the success flag and a non-null result, so a success with a null
        // result takes the error path.
        if (result.isSuccess && null != result.result) {
            Bio.trace()
            return result.result!!
        } else {
            Bio.trace()
            val error = result.error
            error?.prependCode("7018")
            throw error!!
        }
    }
}
