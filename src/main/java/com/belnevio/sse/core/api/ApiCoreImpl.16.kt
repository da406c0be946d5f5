package com.belnevio.sse.core.api

import com.belnevio.RootLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.q0_2

internal class ApiCoreImpl(): IApiCore {
    /**
     * Get Root Detection [RootLog] result
     *
     * @param detectHiddenBinaries [Boolean] flag for detect suspicious binaries like su tool
     * @return [RootLog] result, or an error result otherwise
     */
    override suspend fun getRootDetectionState(detectHiddenBinaries: Boolean): InMobileResult<RootLog> {
        // Checks run in a fixed order and return the first failure, so a device that is neither
        // initialized nor registered reports 1313, not 1314.
        if(!MMECore.getInstance().isInitialized())
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1313", "Device is not initialized")

        if(!MMECore.getInstance().isRegistered())
            return InMobileResult.errorResult("INMOBILE_SDK_NOT_REGISTERED", "1314", "Device is not registered")

        // Can get root detection state only with InMobile or InAuthenticate
        // entitlement. Otherwise, return an error
        if (!hasEntitlement(Entitlements.INMOBILE) &&
            !hasEntitlement(Entitlements.INAUTHENTICATE))
            // Reached only for an initialized, registered device holding neither entitlement;
            // either one alone is enough to skip this error.
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )

        // Runs root detection inside a child coroutine scope
        return q0_2.b {
            RootLogCoroutine(detectHiddenBinaries).value()
        }
    }

}
