package com.belnevio.sse.core.api

import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.q0_2

internal class ApiCoreImpl : IApiCore {
    companion object

    /**
     * Attempt to protect a secret by storing it to white box storage provided by InMobile.
     * @param name The secret name
     * @param data The secret value
     * @param protectionPolicies Information describing the protections used to store the data securely
     */
    override suspend fun whiteBoxCreateItem(
        name: String,
        data: ByteArray,
        vararg protectionPolicies: WhiteboxPolicy,
    ): InMobileResult<String> {
        // make sure MME is initialized
        val mme = MMECore.getInstance()
        // Initialization is checked before entitlements, so an uninitialized device reports
        // SDK_NOT_INITIALIZED even when unlicensed. Context 1345 marks create; destroy uses 1395.
        if (!mme.isInitialized()) {
            return InMobileResult.errorResult(
                error = "SDK_NOT_INITIALIZED",
                errorContext = "1345",
                errorMessage = "Device is not initialized"
            )
        }

            // check entitlements
            if (!hasEntitlement(
                    Entitlements.INMOBILE
                ) && !hasEntitlement(Entitlements.INAUTHENTICATE)
            ) return InMobileResult.errorResult(
                error = "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                errorContext = "1285",
                errorMessage = "InMobile is not provisioned for the SDK"
            )
        // Reached only once initialized and holding INMOBILE or INAUTHENTICATE; either entitlement
        // alone suffices.
        return q0_2.b {
            // The instance checked above is passed on rather than fetched again, and the policies
            // are spread back into a vararg.
            whiteBoxCreateItem(mme = mme, name = name, data = data, *protectionPolicies)
        }
    }

    /**
     * Delete a secret from white box storage.
     * @param name The secret name
     * @param protectionPolicies Information describing the protections used to delete the data securely
     */
    override suspend fun whiteBoxDestroyItem(
        name: String,
        vararg protectionPolicies: WhiteboxPolicy,
    ): InMobileResult<String> {
        // make sure MME is initialized
        val mme = MMECore.getInstance()
        // Same order as create; only the context differs, while both share the licence context
        // 1285.
        if (!mme.isInitialized()) {
            return InMobileResult.errorResult(
                error = "SDK_NOT_INITIALIZED",
                errorContext = "1395",
                errorMessage = "Device is not initialized"
            )
        }

            // check entitlements
            if (!hasEntitlement(
                    Entitlements.INMOBILE
                ) && !hasEntitlement(Entitlements.INAUTHENTICATE)
            ) return InMobileResult.errorResult(
                error = "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                errorContext = "1285",
                errorMessage = "InMobile is not provisioned for the SDK"
            )
        return q0_2.b {
            whiteBoxDestroyItem(mme = mme, name = name, *protectionPolicies)
        }
    }

}
