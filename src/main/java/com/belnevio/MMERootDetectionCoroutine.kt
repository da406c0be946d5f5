/*
 * Queries MME for its root detection state, records an API statistic, then hands the root log and
 * any error, prefixed with "6013", to the callback.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class MMERootDetectionCoroutine(
    private val detectRoot: Boolean,
    private val callback: InMobileRootLogCallback
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        Bio.trace()
        val result = MMECore.getInstance().mme.getRootDetectionState(detectRoot)
        Bio.trace()

        ApiStats.store("MME:getRootDetectionState:", "MME:getRootDetectionState:")
        Bio.trace()

        // Only callback failures are caught here; exceptions from the query or statistics call
        // above propagate to the caller.
        try {
            val rootLog = result.result
            val error = result.error
            // On success the error is null, so no code is added and null reaches the callback.
            error?.prependCode("6013")
            callback.onComplete(rootLog, error)
        } catch (e : Exception) {
            e.bio()
        }
    }
}
