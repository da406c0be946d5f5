/*
 * Declares the cryptographic operations for the rest of the program: RSA key-pair generation,
 * signing, signature checks and encryption, plus AES encryption and decryption. AES keys are
 * either named by an alias, which pairs with generateAesKey, destroyKey and keyAliasExists, or
 * passed in directly as a SecretKey.
 */
package com.belnevio.sse.core.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKey

interface ICrypto {
    fun generateRsaKeyPair(alias: String): RsaKeyPair

    fun generateAesKey(keyAlias: String)

    fun verifySignature(publicKeyBytes: ByteArray, data: ByteArray, signatureBytes: ByteArray): Boolean

    fun verifyOpaqueObjectSignature(
        publicKeyBytes: ByteArray,
        data: ByteArray,
        signatureBytes: ByteArray
    ): Boolean

    fun signWithRsa(privateKey: PrivateKey, data: ByteArray): ByteArray

    fun decryptRsa(key: Key, data: ByteArray): ByteArray

    fun destroyKey(keyAlias: String)

    fun encryptAes(keyAlias: String, data: ByteArray): ByteArray

    /**
     * With no key argument, the result carries the key and IV with the ciphertext, which is what
     * the three-argument decryptAes overload needs.
     */
    fun encryptAes(data: ByteArray): AesEncryptionResult

    fun encryptAes(secretKey: SecretKey, data: ByteArray): ByteArray

    fun encryptRsa(publicKeyBytes: ByteArray, data: ByteArray): ByteArray

    /**
     * Only this overload declares checked exceptions, so Java callers must catch them here but not
     * for the other decryptAes forms.
     */
    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun decryptAes(secretKey: SecretKey, data: ByteArray): ByteArray

    fun decryptAes(keyAlias: String, data: ByteArray): ByteArray

    fun decryptAes(secretKey: SecretKey, iv: ByteArray, data: ByteArray): ByteArray

    fun keyAliasExists(alias: String): Boolean
}
