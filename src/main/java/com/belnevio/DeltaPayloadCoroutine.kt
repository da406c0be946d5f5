/*
 * Checks the selection list, asks the core engine for a delta request payload built from it and
 * the payload key, records an API stat, then hands the result bytes and any error to the callback.
 * A null or empty list is reported as an InvalidParameterException with code 1215, and the engine
 * is not called.
 */
package com.belnevio

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

/**
 * Generates a delta request payload for the given request selection list
 * and reports the resulting bytes, or the error, to the byte-array callback.
 */
internal class DeltaPayloadCoroutine(
    private val requestSelectionList: List<String>?,
    private val payloadKey: String,
    private val callback: InMobileByteArrayCallback
) {
    suspend operator fun invoke() {
        try {
            if (requestSelectionList.isNullOrEmpty()) {
                callback.onComplete(
                    null,
                    InvalidParameterException(
                        "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                        "1215",
                        "RequestSelectionList is null or empty"
                    )
                )
                // Returning here means the !! below only runs on a non-empty list.
                return
            }
        } catch (e: Exception) {
            e.bio()
            return
        }
        Bio.trace()
        // This call sits outside any try, so an exception from it reaches the caller of invoke.
        val payload: InMobileResult<*> = MMECore.getInstance().mme.generateDeltaRequestPayload(
            requestSelectionList!!,
            payloadKey
        )
        Bio.trace()
        ApiStats.store(
            "MME:generateDeltaRequestPayload:",
            "MME:generateDeltaRequestPayload:"
        )
        Bio.trace()
        try {
            // A null result passes the nullable cast; a non-ByteArray result throws, is only
            // logged, and the callback is then never called.
            val b = payload.result as ByteArray?
            val error = payload.error
            error?.prependCode("6007")
            callback.onComplete(b, error)
        } catch (e: Exception) {
            e.bio()
        }
    }
}
