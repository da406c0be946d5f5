/*
 * Encodes only the iv of a held AesEncryptionResult with base64Encode; invoke suspends and needs a
 * CoroutineScope receiver.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.crypto.AesEncryptionResult
import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope

internal class IvBase64(
    private val result: AesEncryptionResult
) {
    suspend operator fun CoroutineScope.invoke(): String =
        result.iv.base64Encode()
}
