package com.belnevio.sse.core.api

import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.models.ServerKeys
import kotlinx.coroutines.CoroutineScope

/** Stores the server's signing public key */
internal class StoreSigningKeyAction(
    private val storage: ISecureStorage,
    private val serverKeys: ServerKeys
) : IActionCoroutine {

    /** Stores the signing public key passed to the class by key */
    override suspend fun invoke(scope: CoroutineScope) {
        // The key is fixed, so storing newer server keys overwrites the earlier signing key; only
        // signingPubKey is kept.
        storage.putPlainText("a_publicSDKToServerKey", serverKeys.signingPubKey)
    }

}
