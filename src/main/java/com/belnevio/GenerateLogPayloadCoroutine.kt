/*
 * Builds a log payload through the MME core from the captured keys, custom log map, source name
 * and disclosures, and hands the bytes or the error to the callback. When validation is requested,
 * a missing custom map is reported to the callback before the core is called. After the core call,
 * an API stat is stored and any error gets a code prefix before the callback completes.
 */
package com.belnevio

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats
import kotlinx.coroutines.CoroutineScope

internal class GenerateLogPayloadCoroutine(
    private val capturedKeys: List<String>?,
    private val capturedCustomLogMap: Map<String, String>?,
    private val capturedSourceName: String,
    private val capturedDisclosures: Map<MMEConstants.DISCLOSURES, Boolean>,
    private val capturedValidateLogMap: Boolean,
    private val callback: InMobileCallback<ByteArray>
){
    suspend operator fun invoke(scope: CoroutineScope) {
        // A custom log map is required when validation is requested
        if (capturedValidateLogMap) {
            try {
                // A null map and an empty map are both treated as missing.
                if (capturedCustomLogMap.isNullOrEmpty()) {
                    Bio.trace()
                    val result = InvalidParameterException("MISSING_PARAMETER : CUSTOM_LOG", "2139", "CustomLogMap is null")
                    callback.onComplete(null, result)
                    return
                }
            } catch (ex: Exception) {
                ex.bio()
            }
        }

        Bio.trace()
        // Null keys become an empty list, but the custom log map is passed as is, so it can be
        // null when validation is off.
        val mmeResponse = MMECore.getInstance().mme.generateLogPayload(
            capturedKeys ?: emptyList(),
            capturedCustomLogMap,
            capturedSourceName,
            capturedDisclosures
        )
        Bio.trace()
        ApiStats.store(
            "MME:generateLogPayload:",
            "MME:generateLogPayload:"
        )
        Bio.trace()
        try {
            if (mmeResponse.error != null){
                // Only an existing error gets the code prepended.
                mmeResponse.error?.prependCode("6004")
            }
            callback.onComplete(mmeResponse.result, mmeResponse.error)
        } catch (ex: Exception) {
            ex.bio()
        }
    }
}
