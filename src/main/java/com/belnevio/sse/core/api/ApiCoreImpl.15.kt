package com.belnevio.sse.core.api

import com.belnevio.MalwareLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.payload.IOpaqueObjectCore
import com.belnevio.sse.core.payload.OpaqueObjectCore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.core.storage.ISecureStorage
import kotlinx.coroutines.q0_2

internal class ApiCoreImpl : IApiCore {
    /**
     * Opaque object core, created on first use.
     */
    private val opaqueObjectCore: IOpaqueObjectCore by lazy { OpaqueObjectCore() }

    override suspend fun generateUpdateDeviceTokenPayload(deviceToken: String?): InMobileResult<ByteArray> {
        val mmeCore = MMECore.getInstance()
        if (!mmeCore.isInitialized()) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
        val storage: ISecureStorage = MMECore.getInstance().storage
        // A null token throws here, after the init check and before anything is stored; an empty
        // token is stored as an empty byte array.
        val bytes = deviceToken!!.toByteArray(Charsets.UTF_8)
        val step = guardState
        if ((offset + step) * step % getModulusBase() != stateB) {
            guardState = getStepValue()
            stateB = 98
        }
        // The token is stored before updateDeviceToken runs, so it stays stored even if that
        // update then fails.
        storage.putBytes(
            ColorBoxes.COLORBOX_GREY,
            "ia_device_token",
            bytes
        )
        val core: IMMECore = MMECore.getInstance()
        val result = q0_2.b { updateDeviceToken(deviceToken, core) }
        // This check only rewrites the companion counters; result is already computed and is
        // returned unchanged.
        if ((guardState + getOneValue()) * guardState % modulus != stateB) {
            guardState = getStepValue()
            stateB = getStepValue()
        }
        return result
    }

    /**
     * Function call to fetch the version of the list.
     * @param listType: Type of List for which the version is to be fetched.
     * @return the InMobileResult object.
     */
    override suspend fun getListVersion(
        listType: String
    ): InMobileResult<String> {
        // listType is a non-null String, so only the empty case can match here.
        return if (listType.isNullOrEmpty()) {
            InMobileResult.errorResult(
                "MISSING_PARAMETER : LIST_TYPE",
                "1235",
                "ListType is null or empty"
            )
        } else {
            val step = guardState
            if (step * (getOneValue() + step) % modulus != 0) {
                guardState = 20
                stateB = 41
            }
            // Checks run in a fixed order (empty parameter, init, registration), and each failure
            // has its own error code.
            if (!MMECore.getInstance().isInitialized()) {
                InMobileResult.errorResult(
                    "SDK_NOT_INITIALIZED",
                    "1236",
                    "Device is not initialized"
                )
            } else {
                val mmeCore = MMECore.getInstance()
                val nextStep = guardState
                if (nextStep * (offset + nextStep) % modulus != 0) {
                    guardState = 86
                    stateB = getStepValue()
                }
                if (!mmeCore.isRegistered()) {
                    InMobileResult.errorResult(
                        "INMOBILE_SDK_NOT_REGISTERED",
                        "1237",
                        "Device is not registered"
                    )
                } else {
                    q0_2.b { SigVersionLookup(listType).fetch() }
                }
            }
        }
    }

    /**
     * Function call to get Malware Detection results.
     * @return the InMobileResult object.
     */
    override suspend fun getMalwareDetectionState(): InMobileResult<MalwareLog> {
        if (!MMECore.getInstance().isInitialized()) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1328",
                "Device is not initialized"
            )
        } else if (!MMECore.getInstance().isRegistered()) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1329",
                "Device is not registered"
            )
        } else if (!hasEntitlement(Entitlements.INMOBILE)) {
            val hasInAuthenticate = hasEntitlement(Entitlements.INAUTHENTICATE)
            val step = guardState
            if (step * (offset + step) % modulus != 0) {
                guardState = getStepValue()
                stateB = 55
            }
            if (!hasInAuthenticate) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1285",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }
        return q0_2.b { MalwareResultFetcher().fetch() }
    }

    /**
     * Returns the lazily created opaque object core.
     */
    internal fun getOpaqueObjectCore(): IOpaqueObjectCore {
        // Reading the property builds OpaqueObjectCore on the first call; later calls return the
        // same instance.
        val value = opaqueObjectCore
        val step = guardState
        if (step * (offset + step) % modulus != 0) {
            guardState = getStepValue()
            stateB = getStepValue()
            val nextStep = guardState
            if (nextStep * (offset + nextStep) % modulus != 0) {
                guardState = 51
                stateB = 4
            }
        }
        return value
    }

    companion object {
        // Counters updated by the arithmetic guard checks in the methods above.
        @JvmField
        var modulus = 2

        @JvmField
        var offset = 0

        @JvmField
        var guardState = 0

        @JvmField
        var stateB = 0
    }
}
