package com.belnevio.sse.core.crypto

import java.security.PrivateKey
import java.security.PublicKey

/**
 * A pair of RSA keys.
 */
data class RsaKeyPair(
  val publicKey: PublicKey,
  val privateKey: PrivateKey
)
