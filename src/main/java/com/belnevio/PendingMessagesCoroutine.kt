/*
 * Asks the MME instance from MMECore for a pending messages request, records a stats entry, and
 * hands the result bytes and any error to the callback. There is no input to validate, so every
 * call reaches MME.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

import kotlinx.coroutines.CoroutineScope

internal class PendingMessagesCoroutine(
    private val callback: InMobileCallback<ByteArray>
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        Bio.trace()
        val mme = MMECore.getInstance().mme

        val result = mme.generatePendingMessagesRequest()
        Bio.trace()
        ApiStats.store("MME:generatePendingMessagesRequest:", "MME:generatePendingMessagesRequest:")
        Bio.trace()

        // Failures while delivering the result are only logged
        try {
            val data = result.result
            // prependCode runs only on a non-null error, so a successful result is delivered with
            // a null error.
            val error = result.error?.apply { prependCode("4013") }
            callback.onComplete(data, error)
        } catch (e: Exception) {
            e.bio()
        }
    }

}
