/*
 * Requests the root detection state from the core controller and passes the result and any error
 * to the callback. invoke records an API statistic, traces around the controller call, then tags
 * the error and delivers both.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class RootDetectionCoroutine(
    private val rootCheck : Boolean,
    private val callback: InMobileRootLogCallback,
) {
    companion object {
        @JvmStatic
        fun sixty() = 60

        @JvmStatic
        fun one() = 1

        @JvmStatic
        fun two() = 2

        @JvmStatic
        fun zero() = 0
    }

    suspend operator fun invoke(scope: CoroutineScope): Unit? {
        ApiStats.store("a_apiStatsgetRootDetectionState", "MMEController:getRootDetectionState:")
        Bio.trace()
        val correlation = MMECore.getInstance().mmeController.getRootDetectionState(rootCheck)
        Bio.trace()
        return try {
            // A non-null result of another type throws here and is caught below, so the callback
            // is not called.
            val result = correlation.result as RootLog?
            val error = correlation.error
            // The error gets code 7007 before the callback sees it.
            error?.prependCode("7007")
            callback.onComplete(
                result,
                error
            )
            Unit
        } catch (e: Exception) {
            // Failures while delivering the result are logged, not rethrown
            e.bio()
            // Returning null instead of Unit tells the caller that delivery failed.
            null
        }
    }
}
