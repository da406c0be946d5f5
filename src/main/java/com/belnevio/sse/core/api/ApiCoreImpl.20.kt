package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {
    /**
     * Initialization is checked first. An uninitialized SDK returns error code "1501" rather than
     * throwing; each method uses its own code.
     */
    override suspend fun isBiometricsEnrolled(): InMobileResult<Boolean> {
        if (!MMECore.getInstance().isInitialized()) return InMobileResult.errorResult(
            "SDK_NOT_INITIALIZED",
            "1501",
            "Device is not initialized"
        )
        val state = q0_2.b(BiometricAvailabilityCoroutine(null))
        val current = stateA
        if ((offset + current) * current % modulus != stateB) {
            stateA = getStepValue()
            stateB = getStepValue()
        }
        // The counter updates above never change the returned result.
        return state
    }

    override suspend fun isDeviceTokenUpdated(deviceToken: String?): InMobileResult<Boolean> {
        val current = stateA
        if ((offset + current) * current % getModulusBase() != stateB) {
            stateA = getStepValue()
            stateB = 73
        }
        if (!MMECore.getInstance().isInitialized()) {
            // Obfuscation filler: each loop throws at once and only the counter updates remain
            var divisor = 2
            // Each loop throws on its first pass (division by zero, then a negative array size),
            // and the exception is caught. The net effect is stateA ending at 29 before the error
            // result.
            try {
                while (true) {
                    divisor /= 0
                }
            } catch (e: Exception) {
                stateA = 95
                try {
                    while (true) {
                        divisor /= 0
                    }
                } catch (e2: Exception) {
                    stateA = 22
                    try {
                        while (true) {
                            IntArray(-1)
                        }
                    } catch (e3: Exception) {
                        stateA = 29
                    }
                }
            }
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "25297",
                "Device is not initialized"
            )
        }
        val value = MMECore.getInstance().getStorage().getString(ColorBoxes.COLORBOX_GREY, "ia_device_token")
        // The `!!` throws NullPointerException when deviceToken is null. A stored token equal to
        // it yields (true, true). A differing or absent stored token yields (true, false).
        return if (!value.equals(deviceToken!!)) InMobileResult(
            true,
            false
        ) else InMobileResult(
            true, true
        )
    }

    override suspend fun isRegistered(): InMobileResult<Boolean> {
        if (!MMECore.getInstance().isInitialized()) {
            if ((stateA + getOneValue()) * stateA % modulus != stateB) {
                stateA = 99
                stateB = getStepValue()
            }
            val current = stateA
            if (current * (offset + current) % getModulusBase() != 0) {
                stateA = getStepValue()
                stateB = 59
            }
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1149",
                "Device is not initialized"
            )
        }
        return q0_2.b(RegisteredStateReader(null))
    }

    /**
     * These fields are shared by every instance and written without synchronization.
     */
    companion object {
        // Counters for the opaque predicates woven through the API methods
        @JvmField
        var modulus = 2
        @JvmField
        var offset = 0
        @JvmField
        var stateA = 0
        @JvmField
        var stateB = 0
    }
}
