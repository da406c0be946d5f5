package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope

/**
 * Encode a data payload to base64.
 *
 * @param payload data to encode to base64.
 */
internal class Base64PayloadEncoder(
    private val payload: ByteArray
) {

    /**
     * Transforms the data payload to base64.
     *
     * @param scope coroutine scope to run work on.
     *
     * @return the base64 encoded version of the data payload.
     */
    suspend operator fun invoke(
        scope: CoroutineScope
    ): String {
        // Encoding runs directly in the calling coroutine; nothing is launched in the given scope.
        return payload.base64Encode()
    }
}
