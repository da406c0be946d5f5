/*
 * Produces a string from the held bytes by passing them through the sha256 extension and then
 * base64Encode.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.sha256
import kotlinx.coroutines.CoroutineScope

internal class DataSha256Base64(
    private val data: ByteArray
) {
    suspend operator fun CoroutineScope.invoke(): String =
        data.sha256().base64Encode()
}
