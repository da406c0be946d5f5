/*
 * Fetches the root detection log, optionally forcing a refresh, and wraps the outcome in a result.
 */
package com.belnevio.sse.core.api

import com.belnevio.InMobileException
import com.belnevio.RootLog
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.utilities.RootDetection

internal class RootLogCoroutine(
    private val forceRefresh: Boolean
) {
    suspend operator fun invoke(): InMobileResult<RootLog> {
        return try {
            val log = RootDetection.getRootDetectionLog(forceRefresh)
            // A null log gives a failed result with no exception, while an InMobileException is
            // caught below instead of propagating.
            InMobileResult(log != null, log, null)
        } catch (e: InMobileException) {
            InMobileResult(false, null, e)
        }
    }
}
