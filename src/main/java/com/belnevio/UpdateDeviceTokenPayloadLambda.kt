/*
 * Generates an update-device-token payload through the MMECore engine and hands the bytes or error
 * to a callback, as a suspend block taking a CoroutineScope. Generation, stat storage and callback
 * delivery run in that order.
 */
package com.belnevio

import android.content.pm.PackageManager

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.bio
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.utilities.ApiStats

import kotlinx.coroutines.CoroutineScope

class UpdateDeviceTokenPayloadLambda(
    private val token: String,
    private val callback: InMobileCallback<ByteArray>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        Bio.trace()

        val mobileMessagingEngine =
            MMECore.getInstance()
                .let { it.mme }
        // No check precedes this call, so an empty token still reaches the engine.
        val result = mobileMessagingEngine.generateUpdateDeviceTokenPayload(token)

        Bio.trace()
        ApiStats.store("MME:generateUpdateDeviceTokenPayload:", "MME:generateUpdateDeviceTokenPayload:")

        Bio.trace()

        // Exceptions thrown by the callback are logged, not propagated
        runCatching {
            // result.result is passed uncast; a present error is mutated by apply to gain the
            // "4013" prefix, and a null error stays null.
            callback.onComplete(
                result.result,
                result.error?.apply { prependCode("4013") }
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
