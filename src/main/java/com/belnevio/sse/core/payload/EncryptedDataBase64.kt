/*
 * Encodes only the encryptedData of a held AesEncryptionResult with base64Encode; invoke needs a
 * CoroutineScope receiver and a suspending context.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.crypto.AesEncryptionResult
import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope

internal class EncryptedDataBase64(
    private val result: AesEncryptionResult
) {
    suspend operator fun CoroutineScope.invoke(): String =
        result.encryptedData.base64Encode()
}
