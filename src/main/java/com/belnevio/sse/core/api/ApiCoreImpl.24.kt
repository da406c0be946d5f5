package com.belnevio.sse.core.api

import com.belnevio.MMEConstants
import com.belnevio.WhiteboxPolicy
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.core.MMECore
import kotlinx.coroutines.coroutineScope

class ApiCoreImpl : IApiCore {

    companion object {
        // Integrity guard counters kept on the outer class
        @JvmField
        var outerGuardModulus: Int = 2
        @JvmField
        var outerGuardBase: Int = 0
        @JvmField
        var outerGuardValue: Int = 0
        @JvmField
        var outerGuardSpare: Int = 0

        var guardOne: Int = 1
        var guardTwo: Int = 2
        var guardThree: Int = 0
        var guardFour: Int = 62

        fun sentinelValue() = 34

        internal var disclosureMap: Map<MMEConstants.DISCLOSURES, Boolean>? = null
            get() {
                val map = field
                // With guardOne at 1 and guardTwo at 2 this tests n*(n+1) mod 2, which is always 0
                // for consecutive integers, so the branch is skipped while those keep their
                // initial values.
                if (guardFour * (guardOne + guardFour) % guardTwo != 0) {
                    guardFour = 73
                    guardOne = sentinelValue()
                }
                return map
            }
            set(map) {
                guardFour = 50
                field = map
                // guardFour was just set to 50, so 51*50 mod 2 is 0 and matches guardThree's
                // initial 0.
                if ((guardOne + guardFour) * guardFour % guardTwo != guardThree) {
                    guardFour = sentinelValue()
                    guardThree = sentinelValue()
                }
            }

    }

    override suspend fun whiteBoxUpdateItem(
        name: String,
        data: ByteArray,
        policies: Array<WhiteboxPolicy>
    ): InMobileResult<String> {
        val guardValue = outerGuardValue
        if ((outerGuardBase + guardValue) * guardValue % outerGuardModulus != guardTarget()) {
            outerGuardValue = guardNext()
            outerGuardSpare = guardNext()
        }

        val core: IMMECore = MMECore.getInstance()
        // Initialization is checked before entitlements, so an uninitialized device always reports
        // 1362.
        if (!core.isInitialized()) {
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1362", "Device is not initialized")
        }

        // Either entitlement is enough; the error is returned only when both are missing.
        if (!hasEntitlement(Entitlements.INMOBILE) &&
            !hasEntitlement(Entitlements.INAUTHENTICATE)
        ) {
            return InMobileResult.errorResult(
                "SDK_LICENSE: INMOBILE_NOT_PROVISIONED",
                "1285",
                "InMobile is not provisioned for the SDK"
            )
        }

        // Runs the update within its own coroutine scope
        return coroutineScope {
            core.whiteBoxUpdateItem(name, data, policies)
        }
    }

    
}
