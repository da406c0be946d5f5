/*
 * Runs six independent setup jobs on a scope the caller supplies. Four jobs hand the tokens, the
 * salt and the signing keys to action classes. One writes the encryption public key straight to
 * storage, and one creates an RSA key pair if it is missing. awaitAll waits for every job and
 * rethrows the first failure.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ISecureStorage
import com.belnevio.sse.models.ServerKeys

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * The token may be null and is passed to PlainTextWriter unchanged.
 */
class KeySetupTask(
    private val storage: ISecureStorage,
    private val token: String?,
    private val rootToken: String,
    private val serverSalt: String,
    private val keys: ServerKeys
) {
    // Runs all storage and key setup steps concurrently and waits for every one of them.
    suspend fun invoke(scope: CoroutineScope) = listOf(
        scope.async { PlainTextWriter(storage, token)() },
        scope.async { StorePlainTextAction(storage, rootToken)(scope) },
        scope.async { StoreTrimmedPlainTextAction(storage, serverSalt)(scope) },
        scope.async { com.belnevio.sse.core.api.StoreSigningKeyAction(storage, keys)(scope) },
        scope.async { storage.putPlainText("a_publicVerificationKey", keys.encryptionPubKey) },
        scope.async {
            // Checking the alias first means a repeat run keeps the existing RSA pair instead of
            // generating a new one.
            if (!MMECore.instance.crypto.keyAliasExists("SDK_RSA_KEYS"))
                MMECore.instance.crypto.generateRsaKeyPair("SDK_RSA_KEYS")
        }
    ).awaitAll()
}
