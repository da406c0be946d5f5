/*
 * Builds a list-request payload from a selection list and delivers it to a byte-array callback, as
 * a suspend block taking a CoroutineScope. The list is validated first; then the engine from
 * MMECore generates the payload, a stat is stored, and the callback receives the bytes and any
 * error.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

import kotlinx.coroutines.CoroutineScope

class ListRequestPayloadLambda(
    private val list: List<String>?,
    private val name: String,
    private val callback: InMobileByteArrayCallback
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Null and empty lists are rejected alike with code "1196", and the early return leaves
        // the engine and stats untouched.
        if (list.isNullOrEmpty()) {
            Bio.trace()

            runCatching {
                callback.onComplete(
                    null, InvalidParameterException(
                        "MISSING_PARAMETER : REQUEST_SELECTION_LIST",
                        "1196",
                        "RequestSelectionList is null or empty"
                    )
                )
            }
                .onFailure { e ->
                    when (e) {
                        is PackageManager.NameNotFoundException -> Unit

                        is Exception -> e.bio()

                        else -> throw e
                    }
                }
                .getOrNull()

            return
        }
        Bio.trace()

        val mobileMessagingEngine = MMECore
            .getInstance()
            .let { it.mme }
        // list is smart-cast to non-null here because the null-or-empty branch returned above.
        val result = mobileMessagingEngine.generateListRequestPayload(list, name)

        Bio.trace()
        // Stored on every validated call, whether or not the result carries an error.
        ApiStats.store("MME:generateListRequestPayload:", "MME:generateListRequestPayload:")

        Bio.trace()

        // Exceptions thrown by the callback are logged, not propagated
        runCatching {
            // The ByteArray? cast runs inside runCatching, so a result of another type goes to
            // bio() instead of reaching the callback; a present error gets "6006" prepended in
            // place.
            callback.onComplete(
                result.result as ByteArray?,
                result.error?.apply { prependCode("6006") }
            )
        }
            .onFailure { e ->
                when (e) {
                    is PackageManager.NameNotFoundException -> Unit

                    is Exception -> e.bio()

                    else -> throw e
                }
            }
            .getOrNull()
    }
}
