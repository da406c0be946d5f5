/*
 * Reads the stored public verification key text and returns it base64-decoded as raw bytes.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.ext.base64Decode
import kotlinx.coroutines.CoroutineScope

internal class PublicVerificationKeyReader(private val core: IMMECore) {
    suspend operator fun invoke(scope: CoroutineScope): ByteArray {
        // The !! throws a NullPointerException when storage holds nothing under this key.
        val publicVerificationKey = core.storage.getPlainText("a_publicVerificationKey")!!
        return publicVerificationKey.base64Decode()
    }
}
