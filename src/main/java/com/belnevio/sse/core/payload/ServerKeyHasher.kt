/*
 * Base64-decodes the stored SDK-to-server key, hashes it with SHA-256, and returns the hash as hex
 * text.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.ext.toHex
import kotlinx.coroutines.CoroutineScope

internal class ServerKeyHasher(private val core: IMMECore) {
    /**
     * The !! throws before any decoding when no value is stored under this key.
     */
    suspend operator fun invoke(scope: CoroutineScope) =
        core.storage.getPlainText("a_publicSDKToServerKey")!!.base64Decode().sha256().toHex()
}
