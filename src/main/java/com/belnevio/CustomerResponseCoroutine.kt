/*
 * Builds a customer response payload from the message and three string arguments using the MME
 * instance held by MMECore. It then records a stats entry and passes the resulting bytes, along
 * with any error, to the callback.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

import kotlinx.coroutines.CoroutineScope

internal class CustomerResponseCoroutine(
    private val message: InAuthenticateMessage?,
    private val callback: InMobileCallback<ByteArray>,
    private val arg1: String,
    private val arg2: String,
    private val arg3: String
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        // A null message ends the call before MME is reached, and the callback receives a null
        // result with an InvalidParameterException.
        if (message == null) {
            callback.onComplete(null, InvalidParameterException("MISSING_PARAMETER : MESSAGES", "25282", "Message is null or empty"))
            return
        }

        Bio.trace()

        val mme = MMECore.getInstance().mme

        val result = mme.generateCustomerResponsePayload(message, arg1, arg2, arg3)
        Bio.trace()
        ApiStats.store("MME:generateCustomerResponsePayload:", "MME:generateCustomerResponsePayload:")
        Bio.trace()

        // Failures while delivering the result are only logged
        try {
            val data = result.result
            // The code is prepended only when an error exists, so on success the callback gets a
            // null error.
            val error = result.error?.apply { prependCode("4006") }
            callback.onComplete(data, error)
        } catch (e: Exception) {
            e.bio()
        }
    }

}
