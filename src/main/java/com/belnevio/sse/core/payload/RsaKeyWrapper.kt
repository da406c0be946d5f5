/*
 * RSA-encrypts the encoded bytes of a secret key, using bytes awaited from a deferred as the RSA
 * input key, and returns the result as base64 text.
 */
package com.belnevio.sse.core.payload

import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.ext.base64Encode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import javax.crypto.SecretKey

internal class RsaKeyWrapper(
    private val core: IMMECore,
    private val deferred: Deferred<ByteArray>,
    private val key: SecretKey
) {
    /**
     * await suspends until the deferred completes, and rethrows its exception if it failed.
     */
    suspend operator fun invoke(scope: CoroutineScope) =
        core.crypto.encryptRsa(deferred.await(), key.encoded).base64Encode()

}
