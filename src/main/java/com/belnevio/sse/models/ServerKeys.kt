package com.belnevio.sse.models

/** The server keys message: the server's public keys and the signature over them. */
data class ServerKeys(
    val signingPubKey: String,
    val encryptionPubKey: String,
    val signature: String
)
