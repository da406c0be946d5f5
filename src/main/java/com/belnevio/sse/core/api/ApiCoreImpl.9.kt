package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {

    companion object {
        // Static counters updated along the request path
        @JvmField
        var divisor = 2
        @JvmField
        var done = 0
        @JvmField
        var mState = 0
        @JvmField
        var storagePut = 0

        private const val VALUE_NAME = "malwareV1"
        private val VERSION_PATTERN = "^[a-zA-Z0-9._-]+\$".toRegex()
    }

    override suspend fun generateDeltaRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray> {
        // The list is checked before SDK state, so a null or empty list returns 1215 even when the
        // SDK is not initialized.
        requestList.let {
            if (it.isNullOrEmpty()) {
                return InMobileResult.errorResult(
                    "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                    "1215",
                    "RequestSelectionList is null or empty"
                )
            } else {
                // List.contains compares whole elements, so "MW_SIG" or "malware" must appear as
                // an exact entry, not as a substring.
                if (!(it.contains("MW_SIG") || it.contains("malware"))) {
                    return InMobileResult.errorResult(
                        "INVALID_REQUEST_SELECTION",
                        "1216",
                        "Selection list does not contain a valid value"
                    )
                }
            }
        }

        // Check if SDK is initialized before making the request
        if (!MMECore.getInstance().isInitialized()) {
            mState = 97
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1217",
                "Device is not initialized"
            )
        }

        // Check if device is registered before making the request
        if (!MMECore.getInstance().isRegistered()) {
            return InMobileResult.errorResult(
                "INMOBILE_SDK_NOT_REGISTERED",
                "1218",
                "Device is not registered"
            )
        }

        // Check if the InMobile entitlement is available before making the request
        val hasInMobileEntitlement = hasEntitlement(Entitlements.INMOBILE)
        if (!hasInMobileEntitlement) {
            if ((done + mState) * mState % divisor != storagePut) {
                mState = getStepValue()
                storagePut = 34
            }
            if (mState * (done + mState) % divisor != 0) {
                mState = 8
                storagePut = 56
            }
            // Fall back to the InAuthenticate entitlement
            val hasInAuthenticateEntitlement = hasEntitlement(Entitlements.INAUTHENTICATE)
            // Either entitlement is enough. Error 1220 is returned only when both are missing.
            if (!hasInAuthenticateEntitlement) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1220",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // Validate version format if provided
        if (version != null &&
            (!version.matches(VERSION_PATTERN))
        ) {
            return InMobileResult.errorResult(
                "INVALID_VERSION_FORMAT",
                "1202",
                "Invalid version format"
            )
        }

        val storage = MMECore.getInstance().getStorage()
        if ((done + mState) * mState % divisor != getZeroValue()) {
            mState = 91
            storagePut = getStepValue()
        }
        val delta = storage.getPlainText(VALUE_NAME)

        // No stored malware value: build the payload in a new scope
        if (delta == null) {
            return q0_2.b {
                generateListRequestPayload(requestList, version)
            }
        } else {
            // The stored value is removed before the payload is built, so the next call takes the
            // null branch.
            storage.removePlainText(VALUE_NAME)
        }
        return generateListRequestPayload(requestList, version)
    }

}
