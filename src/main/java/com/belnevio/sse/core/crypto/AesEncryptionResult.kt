/*
 * Holds the outputs of one AES encryption, which are the IV, the key and the ciphertext, as a
 * value whose equality and hash follow the array contents.
 */
package com.belnevio.sse.core.crypto

import javax.crypto.SecretKey

data class AesEncryptionResult(
    val iv: ByteArray,
    val aesKey: SecretKey,
    val encryptedData: ByteArray
) {

    // Arrays are compared by their contents here, as in hashCode.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AesEncryptionResult) return false

        if (!iv.contentEquals(other.iv)) return false
        // The key is compared through its own equals, so results match only if that SecretKey
        // implementation treats the keys as equal.
        if (aesKey != other.aesKey) return false
        if (!encryptedData.contentEquals(other.encryptedData)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = iv.contentHashCode()
        result = 31 * result + aesKey.hashCode()
        result = 31 * result + encryptedData.contentHashCode()
        return result
    }
}
