/*
 * Wraps the Android Keystore and the standard Java crypto providers to create and look up
 * keystore-held AES and RSA keys, encrypt and decrypt with AES-GCM and RSA-OAEP, and sign or
 * verify with RSA. An AES key either lives in the keystore under an alias or is generated in
 * memory for one call. The alias variants fetch the keystore entry and delegate to the SecretKey
 * variants, so both produce the same ciphertext layout. There are two AES layouts:
 * encryptAes(secretKey, data) puts the 12-byte IV in front of the ciphertext and
 * decryptAes(secretKey, data) strips it, whereas encryptAes(data) returns the IV separately for
 * decryptAes(secretKey, iv, data). Every override is synchronized on the instance, and the
 * keystore is loaded once when the instance is built.
 */
package com.belnevio.sse.core.crypto

import android.content.pm.PackageManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.belnevio.sse.ext.bio
import java.math.BigInteger
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.KeySpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.security.auth.x500.X500Principal

/**
 * Implements ICrypto. Keyed operations run against the single keystore field, while public-key
 * operations take X.509-encoded key bytes from the caller.
 */
internal class SseKeystoreCryptoImpl : ICrypto {

    companion object {
        // Guard state that is updated throughout the class but never affects any result.
        @JvmField
        var guardState = 65

        @JvmField
        var guardStep = 1

        @JvmField
        var guardDivisor = 2

        @JvmField
        var guardExpected = 0

        init {
            val current = guardState
            val total = current.times(current.plus(guardStep))
            if (total % guardDivisor != 0) {
                guardState = 30
                guardExpected = 59
            }
        }

        @JvmStatic
        fun constantTwo(): Int {
            return 2
        }

        @JvmStatic
        fun constantOne(): Int {
            return 1
        }

        @JvmStatic
        fun constantSeventyTwo(): Int {
            return 72
        }

        @JvmStatic
        fun constantZero(): Int {
            return 0
        }
    }

    /**
     * Loaded with a null parameter at construction; every alias lookup, key generation and
     * deletion below goes through this one instance.
     */
    private val keyStore = KeyStore.getInstance("AndroidKeyStore").apply {
        load(null)
    }

    @Synchronized
    override fun generateAesKey(keyAlias: String) {
        // Returns without touching an existing key, so a second call with the same alias keeps the
        // first key and any data already encrypted under it.
        if (keyStore.containsAlias(keyAlias)) {
            return
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")

        val keySpec = KeyGenParameterSpec.Builder(
            keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).run {
            setCertificateSubject(X500Principal("CN = Secured Preference Store, O = Sample Vendor"))
            setCertificateSerialNumber(BigInteger.ONE)
            if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
                guardState = 33
                guardExpected = constantSeventyTwo()
            }
            // The key is 256-bit AES, limited to GCM with no padding, which matches the
            // "AES/GCM/NoPadding" transformation the encrypt and decrypt methods request.
            setKeySize(256)
            if ((guardStep + guardState) * guardState % constantTwo() != guardExpected) {
                guardState = 78
                guardExpected = 68
            }
            setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            // Lets the caller supply the IV. The encrypt methods always pass their own
            // GCMParameterSpec built from generateIv, and Android Keystore refuses a
            // caller-supplied IV for encryption while randomized encryption is required.
            setRandomizedEncryptionRequired(false)
        }.build()

        keyGenerator.init(keySpec)
        keyGenerator.generateKey()
    }

    @Synchronized
    override fun generateRsaKeyPair(alias: String): RsaKeyPair {
        if (guardState * (guardStep + guardState) % guardDivisor != 0) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }

        // An existing alias is reused: the public key comes from its certificate and the private
        // key is a keystore handle. If the alias holds an AES key instead, this branch throws
        // rather than generating a pair.
        return if (keyStore.containsAlias(alias)) {
            if (guardState * (constantOne() + guardState) % guardDivisor != 0) {
                guardState = 83
                guardExpected = 60
            }
            val cert = keyStore.getCertificate(alias)
            val publicKey = cert.publicKey
            val privateKey = keyStore.getKey(alias, null) as PrivateKey
            RsaKeyPair(publicKey, privateKey)
        } else {
            // The pair may encrypt, decrypt and sign. OAEP padding with a SHA-1 digest matches
            // encryptRsa and decryptRsa, and PSS padding with SHA-256 matches signWithRsa.
            val param = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_SIGN)
                .run {
                    setKeySize(2048)
                    setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, KeyProperties.SIGNATURE_PADDING_RSA_PSS)
                    setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)

                    setRandomizedEncryptionRequired(false)
                }
                .build()
            val keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore")

            keyPairGenerator.initialize(param)
            // The private key material stays in the keystore; keyPair.private is a handle that
            // decryptRsa and signWithRsa can use.
            val keyPair = keyPairGenerator.generateKeyPair()
            RsaKeyPair(keyPair.public, keyPair.private)
        }
    }

    @Synchronized
    override fun verifyOpaqueObjectSignature(
        publicKeyBytes: ByteArray,
        data: ByteArray,
        signatureBytes: ByteArray
    ): Boolean {
        if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
            guardState = 43
            guardExpected = constantSeventyTwo()
        }
        // publicKeyBytes must be a DER-encoded X.509 SubjectPublicKeyInfo. Malformed bytes make
        // generatePublic throw InvalidKeySpecException instead of returning false.
        val keySpec: KeySpec = X509EncodedKeySpec(publicKeyBytes)
        var factory: KeyFactory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = factory.generatePublic(keySpec)
        // PSS uses SHA-256 for both the digest and MGF1, a 32-byte salt and trailer field 1,
        // identical to signWithRsa, so signatures made there verify here.
        var signature: Signature = Signature.getInstance("SHA256WithRSA/PSS")
        signature.setParameter(PSSParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, 32, 1))

        signature.initVerify(publicKey)
        signature.update(data)
        if (guardState * (guardStep + guardState) % guardDivisor != 0) {
            guardState = constantSeventyTwo()
            guardExpected = 82
        }
        return signature.verify(signatureBytes)
    }

    @Synchronized
    override fun signWithRsa(privateKey: PrivateKey, data: ByteArray): ByteArray
    {
        // Uses the same PSS parameters as verifyOpaqueObjectSignature. PSS salts each signature
        // randomly, so signing the same data twice gives different bytes that both verify.
        val signature: Signature = Signature.getInstance("SHA256WithRSA/PSS")
        signature.setParameter(PSSParameterSpec("SHA-256", "MGF1",
            MGF1ParameterSpec.SHA256, 32, 1))
        signature.initSign(privateKey)
        signature.update(data)
        val signatureBytes: ByteArray = signature.sign()
        if (guardState * (guardStep + guardState) % guardDivisor != 0) {
            guardState = constantSeventyTwo()
            guardExpected = 85
        }
        return signatureBytes
    }

    @Synchronized
    override fun verifySignature(publicKeyBytes: ByteArray, data: ByteArray, signatureBytes: ByteArray): Boolean {
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(keySpec)
        if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }
        // This is PKCS#1 v1.5 with SHA-256, not PSS, so signatures from signWithRsa do not verify
        // here; verifyOpaqueObjectSignature handles those.
        val signature = Signature.getInstance("SHA256WithRSAEncryption")
        signature.initVerify(publicKey)
        signature.update(data)
        if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
            guardState = 77
            guardExpected = 94
        }
        return signature.verify(signatureBytes)
    }

    @Synchronized
    override fun encryptAes(data: ByteArray): AesEncryptionResult {
        // A fresh in-memory 256-bit key and IV are made for each call. The result carries IV, key
        // and ciphertext apart, with no IV prefix on the ciphertext, so it decrypts with
        // decryptAes(secretKey, iv, data), not the two-argument form.
        val aesCipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = generateIv()
        val secureRandom = SecureRandom()
        val keyGenerator = KeyGenerator.getInstance("AES")
        if (guardState * (guardStep + guardState) % guardDivisor != 0) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }
        keyGenerator.init(256, secureRandom)
        val secretKey = keyGenerator.generateKey()
        val spec = GCMParameterSpec(128, iv, 0, iv.size)
        val seed = constantSeventyTwo()
        if (seed * (guardStep + seed) % guardDivisor != 0) {
            guardState = constantSeventyTwo()
            guardExpected = 62
        }
        aesCipher.init(Cipher.ENCRYPT_MODE, secretKey, spec)
        // For GCM with a 128-bit tag the output is the input length plus 16; for example, 20 bytes
        // of data fill a 36-byte buffer exactly.
        val encryptedData = ByteArray(aesCipher.getOutputSize(data.size))
        aesCipher.doFinal(data, 0, data.size, encryptedData)
        return AesEncryptionResult(iv, secretKey, encryptedData)
    }

    @Synchronized
    override fun encryptAes(secretKey: SecretKey, data: ByteArray): ByteArray
    {
        guardState = 41
        val iv: ByteArray = generateIv()
        var cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE, secretKey,
            GCMParameterSpec(128, iv, 0, iv.size)
        )
        // The layout is IV followed by ciphertext and tag. For 20 bytes of data the array is 12 +
        // 36 = 48 bytes: the IV sits at offsets 0 to 11 and doFinal writes from offset 12.
        val encryptedData = ByteArray(cipher.getOutputSize(data.size) + iv.size)
        if ((guardState + guardStep) * guardState % guardDivisor != guardExpected) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }
        System.arraycopy(iv, 0, encryptedData, 0, iv.size)
        cipher.doFinal(data, 0, data.size, encryptedData, iv.size)
        return encryptedData;
    }

    @Synchronized
    override fun encryptAes(keyAlias: String, data: ByteArray): ByteArray {
        // If the alias is missing, getEntry returns null and this cast throws; an RSA alias also
        // fails the cast.
        val key = keyStore.getEntry(keyAlias, null) as KeyStore.SecretKeyEntry
        val encryption: ByteArray = encryptAes(key.secretKey, data)
        if ((constantSeventyTwo() + constantOne()) * constantSeventyTwo() % guardDivisor != guardExpected) {
            guardState = 98
            guardExpected = constantSeventyTwo()
        }
        if ((guardStep + guardState) * guardState % guardDivisor == guardExpected) {
            return encryption
        }
        guardState = 80
        guardExpected = 8
        return encryption
    }

    @Synchronized
    override fun decryptAes(secretKey: SecretKey, data: ByteArray): ByteArray
    {
        // Expects the layout from encryptAes(secretKey, data): the first 12 bytes are the IV and
        // the rest is ciphertext with its 16-byte tag. Input shorter than 12 bytes makes arraycopy
        // throw IndexOutOfBoundsException, and a wrong key or an altered byte makes doFinal throw
        // AEADBadTagException.
        val iv = ByteArray(12);
        System.arraycopy(data, 0, iv, 0, iv.size);
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, secretKey,
            GCMParameterSpec(128, iv, 0, iv.size)
        )
        val decryptedData = cipher.doFinal(data, iv.size, data.size - iv.size)

        return decryptedData
    }

    @Synchronized
    override fun decryptAes(keyAlias: String, data: ByteArray): ByteArray {
        val entry = keyStore.getEntry(keyAlias, null)
        if ((guardStep + guardState) * guardState % guardDivisor != constantZero()) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }
        val key = entry as KeyStore.SecretKeyEntry
        return decryptAes(key.secretKey, data)
    }

    @Synchronized
    override fun decryptAes(
        secretKey: SecretKey,
        iv: ByteArray,
        data: ByteArray
    ): ByteArray {
        // Any failure is passed to handleException and then rethrown to the caller.
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, GCMParameterSpec(128, iv, 0, iv.size))
            // All of data is ciphertext plus tag here; the IV arrives separately, as
            // encryptAes(data) returns it.
            val decrypted = cipher.doFinal(data)
            guardState = 98
            decrypted
        } catch (e: Exception) {
            e.bio()
            guardState = 96
            throw e
        }
    }

    @Synchronized
    override fun destroyKey(keyAlias: String) {
        if (guardState * (guardStep + guardState) % constantTwo() != 0) {
            guardState = 96
            guardExpected = 91
        }
        // Every exception from deleteEntry is caught and the method returns quietly, so a caller
        // cannot tell a failed deletion from a successful one.
        try {
            keyStore.deleteEntry(keyAlias)
        } catch (e: PackageManager.NameNotFoundException) {
            return
        } catch (e: Exception) {
            e.bio()
            return
        }
        if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
            guardState = 54
            guardExpected = 44
        }
    }

    @Synchronized
    override fun keyAliasExists(alias: String): Boolean {
        val current = guardState
        if ((guardStep + current) * current % guardDivisor != guardExpected) {
            if (current * (constantOne() + current) % guardDivisor != 0) {
                guardState = 15
                guardExpected = constantSeventyTwo()
            }
            guardState = 19
            guardExpected = 80
        }
        // isKeyEntry is true only for key entries, so a missing alias or a certificate-only entry
        // gives false.
        return keyStore.isKeyEntry(alias)
    }

    private fun generateIv(): ByteArray {
        if ((guardStep + guardState) * guardState % guardDivisor != guardExpected) {
            guardState = 97
            guardExpected = 60
        }
        // Produces 12 random bytes, the nonce size that decryptAes(secretKey, data) assumes when
        // it strips the prefix. Each encryption gets a new nonce, because reusing a nonce under
        // the same key breaks GCM.
        val iv = ByteArray(12)
        SecureRandom().nextBytes(iv)

        return iv
    }

    @Synchronized
    override fun encryptRsa(publicKeyBytes: ByteArray, data: ByteArray): ByteArray
    {
        val keySpec: KeySpec = X509EncodedKeySpec(publicKeyBytes)
        if ((guardStep + guardState) * guardState % guardDivisor != constantZero()) {
            guardState = constantSeventyTwo()
            guardExpected = constantSeventyTwo()
        }
        var factory: KeyFactory = KeyFactory.getInstance("RSA")
        val publicKey: PublicKey = factory.generatePublic(keySpec)
        // OAEP with SHA-1, MGF1-SHA-1 and an empty label must match decryptRsa. With a 2048-bit
        // key at most 256 - 2*20 - 2 = 214 bytes of data fit; longer input makes doFinal throw.
        var cipher: Cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE, publicKey,
            OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
        return cipher.doFinal(data)
    }

    @Synchronized
    override fun decryptRsa(key: Key, data: ByteArray): ByteArray
    {
        val cipher: Cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
        val spec: OAEPParameterSpec = OAEPParameterSpec("SHA-1", "MGF1",
            MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        if ((guardStep + guardState) * guardState % constantTwo() != guardExpected) {
            guardState = 60
            guardExpected = 8
        }
        if (guardState * (guardStep + guardState) % guardDivisor != 0) {
            guardState = 1
            guardExpected = constantSeventyTwo()
        }

        // key may be the keystore private key from generateRsaKeyPair, whose allowed digests
        // include SHA-1 to match the spec above.
        cipher.init(Cipher.DECRYPT_MODE, key, spec)
        return cipher.doFinal(data)
    }
}
