package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {

    override suspend fun generateListRequestPayload(
        requestList: List<String>?,
        version: String?
    ): InMobileResult<ByteArray> {
        // This runs before the SDK state checks, so a null or empty list reports 1196 even on an
        // uninitialized device.
        if (requestList.isNullOrEmpty())
            return InMobileResult.errorResult(
                "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                "1196",
                "RequestSelectionList is null or empty"
            )

        if (!MMECore.getInstance().isInitialized())
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1198", "Device is not initialized")

        // Registration is checked only after initialization has passed.
        if (!MMECore.getInstance().isRegistered())
            return InMobileResult.errorResult("INMOBILE_SDK_NOT_REGISTERED", "1199", "Device is not registered")

        // Either the InMobile or the InAuthenticate entitlement allows the request
        if (!hasEntitlement(Entitlements.INMOBILE)) {
            if (!hasEntitlement(Entitlements.INAUTHENTICATE)) {
                return InMobileResult.errorResult(
                    "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                    "1201",
                    "InMobile is not provisioned for the SDK"
                )
            }
        }

        // A null version skips the format check and is passed to the worker as null.
        if (version != null && !versionPattern.matches(version))
            return InMobileResult.errorResult(
                "INVALID_VERSION_FORMAT",
                "1202",
                "Invalid version format"
            )


        // At least one known selection must be present. Other entries in the list don't cause
        // rejection. Matching is exact and case-sensitive.
        if (!(requestList.contains("LOG_CONFIG") ||
                    requestList.contains("ROOT_SIG") || requestList.contains("root") ||
                    requestList.contains("MW_SIG") || requestList.contains("malware"))
        )

            return InMobileResult.errorResult(
                "INVALID_REQUEST_SELECTION",
                "1197",
                "Selection list does not contain a valid value"
            )

        return q0_2.b(RequestPayloadWorker(requestList, this, version, null))
    }

    companion object {
        // Pattern a requested payload version has to match
        private lateinit var versionPattern: Regex
    }

}
