/*
 * Provides AES-GCM encryption, RSA-OAEP encryption and RSA signing backed by a keystore file,
 * keystore.jks, kept in the app's files directory with a null password. The store is loaded once
 * at construction. Every change (a new AES key, a new RSA pair, a deletion) writes the whole store
 * back through saveKeyStore. AES keys are held inside certificate entries rather than secret-key
 * entries: storeAesKeyAsCertificate embeds the key bytes in fixed PEM text, and
 * getAesKeyFromCertificate pulls them back out, so the alias-based AES methods depend on both.
 * Each public method is synchronized on the instance, so keystore reads and writes from different
 * threads do not interleave.
 */
package com.belnevio.sse.core.crypto

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64

import com.belnevio.sse.core.MMECore
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.bio

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.nio.charset.Charset
import java.security.Key
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.AlgorithmParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Calendar

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * Implementation of the [ICrypto] interface which uses the java.security APIs and a file-based [KeyStore].
 */
internal class SseLegacyCryptoImpl(context: Context) : ICrypto {
    /**
     * Loads the existing file if there is one; otherwise load(null) starts an empty in-memory
     * store, and the file is first written by the first saveKeyStore call.
     */
    private val keyStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType()).also {
        if (File("${context.filesDir.path}/keystore.jks").exists()) {
            FileInputStream("${context.filesDir.path}/keystore.jks").use { stream -> it.load(stream, null) }
        } else {
            it.load(null)
        }
    }

    /**
     * Only private-key entries count, so RSA aliases report true, while AES aliases stored by
     * generateAesKey, which are certificate entries, report false.
     */
    @Synchronized
    override fun keyAliasExists(alias: String) = keyStore.isKeyEntry(alias)

    @Synchronized
    override fun generateAesKey(keyAlias: String) {
        // An existing entry of any type under the alias leaves the store untouched, so repeated
        // calls keep the first key and do not rewrite the file.
        if (!keyStore.containsAlias(keyAlias)) {
            val generator = KeyGenerator.getInstance("AES")
            generator.init(256)
            val secretKey = generator.generateKey()

            storeAesKeyAsCertificate(keyAlias, secretKey)
        }
    }

    /**
     * An unknown alias makes getCertificate return null, which fails at the non-null parameter of
     * getAesKeyFromCertificate before any encryption.
     */
    @Synchronized
    override fun encryptAes(keyAlias: String, data: ByteArray): ByteArray =
        encryptAes(getAesKeyFromCertificate(keyStore.getCertificate(keyAlias)), data)

    @Synchronized
    override fun encryptAes(secretKey: SecretKey, data: ByteArray): ByteArray {
        val iv = generateGcmIv()
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, createGcmParameterSpec(iv))
        // The layout is the 12-byte IV followed by the ciphertext and the 16-byte tag, which is
        // the layout decryptAes(secretKey, data) expects; for example, 100 input bytes give 116
        // cipher bytes plus 12, for 128 in total.
        val result = ByteArray(cipher.getOutputSize(data.size) + 12)
        System.arraycopy(iv, 0, result, 0, 12)
        cipher.doFinal(data, 0, data.size, result, 12)
        return result
    }

    /**
     * Uses a fresh 256-bit key on each call and returns the IV, the key and the ciphertext
     * separately, with no IV prefix, to match decryptAes(secretKey, iv, data).
     */
    @Synchronized
    override fun encryptAes(data: ByteArray): AesEncryptionResult {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val iv = generateGcmIv()
        val random = SecureRandom()
        val generator = KeyGenerator.getInstance("AES")
        generator.init(256, random)
        val secretKey = generator.generateKey()
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, createGcmParameterSpec(iv))
        // getOutputSize includes the 16-byte GCM tag appended by doFinal.
        val ciphertext = ByteArray(cipher.getOutputSize(data.size))
        cipher.doFinal(data, 0, data.size, ciphertext)
        return AesEncryptionResult(iv, secretKey, ciphertext)
    }

    /**
     * A PackageManager.NameNotFoundException is dropped silently, and any other exception is
     * handed to bio() and not rethrown, so callers cannot tell whether the deletion reached the
     * file.
     */
    @Synchronized
    override fun destroyKey(keyAlias: String) {
        try {
            keyStore.deleteEntry(keyAlias)
            saveKeyStore(MMECore.instance.appContext, keyStore)
        } catch (e: PackageManager.NameNotFoundException) {
            // Ignored.
        } catch (e: Exception) {
            e.bio()
        }
    }

    @Synchronized
    override fun generateRsaKeyPair(alias: String): RsaKeyPair =
        if (keyStore.containsAlias(alias)) {
            // Returns the stored pair instead of generating a new one, so a second call with the
            // same alias yields the same keys.
            RsaKeyPair(keyStore.getCertificate(alias).publicKey, keyStore.getKey(alias, null) as PrivateKey)
        } else {
            val kpg = KeyPairGenerator.getInstance("RSA")
            // Uses a 2048-bit modulus with public exponent F4 (65537).
            kpg.initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
            val kp = kpg.generateKeyPair()

            val notBefore = Calendar.getInstance()
            // The validity window starts 26 hours in the past and ends 100 years ahead.
            notBefore.add(Calendar.HOUR_OF_DAY, -26)
            val notAfter = Calendar.getInstance()
            notAfter.add(Calendar.YEAR, 100)

            val sigGen = JcaContentSignerBuilder("SHA256WithRSAEncryption").build(kp.private)
            // Builds a certificate with serial 1, subject CN=Subject and issuer CN=CA, signed by
            // the new private key itself; it exists only so the key entry has a chain.
            val builder = JcaX509v3CertificateBuilder(
                X500Name("CN=Subject"),
                BigInteger.ONE,
                notBefore.time,
                notAfter.time,
                X500Name("CN=CA"),
                kp.public
            )

            val holder = builder.build(sigGen)
            val certificate = JcaX509CertificateConverter().getCertificate(holder)
            // setKeyEntry requires a certificate chain for a private key, which is why a
            // certificate is built above.
            keyStore.setKeyEntry(alias, kp.private, null, arrayOf(certificate))

            // Save the keystore to disk; it is stored without a password.
            saveKeyStore(MMECore.instance.appContext, keyStore)

            RsaKeyPair(kp.public, kp.private)
        }

    @Synchronized
    override fun encryptRsa(publicKeyBytes: ByteArray, data: ByteArray): ByteArray {
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val key = keyFactory.generatePublic(keySpec)

        // The OAEP parameters (SHA-1 digest, MGF1 with SHA-1) must match decryptRsa. With a
        // 2048-bit key this allows at most 256 - 2*20 - 2 = 214 plaintext bytes.
        val cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE, key, OAEPParameterSpec(
                "SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT
            )
        )
        return cipher.doFinal(data)
    }

    /**
     * Checks PKCS#1 v1.5 SHA256withRSA signatures only, so it does not accept the PSS signatures
     * produced by signWithRsa.
     */
    @Synchronized
    override fun verifySignature(publicKeyBytes: ByteArray, data: ByteArray, signatureBytes: ByteArray): Boolean {
        val keySpec = X509EncodedKeySpec(publicKeyBytes)
        val keyFactory = KeyFactory.getInstance("RSA")
        val publicKey = keyFactory.generatePublic(keySpec)
        val signer = Signature.getInstance("SHA256withRSA")
        signer.initVerify(publicKey)
        signer.update(data)
        return signer.verify(signatureBytes)
    }

    @Synchronized
    override fun signWithRsa(privateKey: PrivateKey, data: ByteArray): ByteArray {
        // A new BouncyCastle provider instance is passed directly for the PSS algorithm name,
        // without registering it globally.
        val provider = BouncyCastleProvider()
        val signer = Signature.getInstance("SHA256WithRSA/PSS", provider)
        signer.initSign(privateKey)
        signer.update(data)
        val signature = signer.sign()
        return signature
    }

    /**
     * Uses the same PSS scheme as signWithRsa, so signatures from that method are verified here;
     * publicKeyBytes must be X.509 SubjectPublicKeyInfo encoding.
     */
    @Synchronized
    override fun verifyOpaqueObjectSignature(
        publicKeyBytes: ByteArray,
        data: ByteArray,
        signatureBytes: ByteArray
    ): Boolean {
        val signer = Signature.getInstance("SHA256WithRSA/PSS", BouncyCastleProvider())
        val publicKey = parsePublicKey(publicKeyBytes)
        signer.initVerify(publicKey)
        signer.update(data)
        return signer.verify(signatureBytes)
    }

    @Synchronized
    override fun decryptRsa(key: Key, data: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("RSA/NONE/OAEPPadding")
        val algorithmSpec = OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
        cipher.init(Cipher.DECRYPT_MODE, key, algorithmSpec)
        return cipher.doFinal(data)
    }

    @Synchronized
    override fun decryptAes(keyAlias: String, data: ByteArray): ByteArray =
        decryptAes(getAesKeyFromCertificate(keyStore.getCertificate(keyAlias)), data)

    @Synchronized
    override fun decryptAes(secretKey: SecretKey, data: ByteArray): ByteArray {
        // Reads the IV from the first 12 bytes, which is the prefix written by
        // encryptAes(secretKey, data); input shorter than 12 bytes fails in arraycopy.
        val iv = ByteArray(12)
        System.arraycopy(data, 0, iv, 0, 12)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, secretKey, createGcmParameterSpec(iv))
        return cipher.doFinal(data, 12, data.size - 12)
    }

    @Synchronized
    override fun decryptAes(secretKey: SecretKey, iv: ByteArray, data: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, createGcmParameterSpec(iv))
            cipher.doFinal(data)
        } catch (e: Exception) {
            // Any failure, including a tag mismatch, is reported and then rethrown to the caller.
            e.bio()
            throw e
        }
    }

    /**
     * Recovers the key by re-encoding the certificate in Base64 and splitting the text on the
     * literal XXX markers that storeAesKeyAsCertificate placed around the key; the key is taken
     * from the second piece.
     */
    @Synchronized
    private fun getAesKeyFromCertificate(certificate: Certificate): SecretKey {
        // Flag 0 is Base64.DEFAULT, which inserts line breaks; those breaks are stripped from the
        // extracted piece below.
        val base64 = Base64.encodeToString(certificate.encoded, 0)
        val certificateBase64: List<String> = run {
            val base64Components = base64.split("XXX".toRegex())
            // Drops trailing empty pieces the way Java's String.split does; if every piece is
            // empty, the list is empty and indexing [1] throws.
            val lastNonBlankComponentIndex = base64Components.indices.reversed().firstOrNull {
                base64Components[it].isNotEmpty()
            }
            if (lastNonBlankComponentIndex != null) {
                base64Components.subList(0, lastNonBlankComponentIndex + 1)
            } else {
                listOf()
            }
        }

        // The key value is the second component
        val s = certificateBase64[1]

        // Remove the line breaks added by the Base64 encoding, then strip the 28 padding bytes
        val bytes = s.replace("\n", "").base64Decode().dropLast(28).toByteArray()
        return SecretKeySpec(bytes, "AES")
    }

    @Synchronized
    private fun storeAesKeyAsCertificate(keyAlias: String, key: SecretKey) {
        // Appends 28 zero bytes to the 32-byte key, giving 60 bytes. Since 60 is a multiple of 3,
        // it encodes to exactly 80 Base64 characters with no padding, and dropLast(28) on the read
        // side restores the 32 key bytes.
        val keyBase64 = key.encoded + ByteArray(28)
        val certBuffer = ByteArrayOutputStream()
        // The header ends and the footer begins with the XXX markers that getAesKeyFromCertificate
        // splits on.
        certBuffer.write(certificateHeaderBytes)
        certBuffer.write(Base64.encode(keyBase64, Base64.NO_PADDING or Base64.NO_WRAP))
        certBuffer.write(certificateFooterBytes)

        val cf = CertificateFactory.getInstance("X.509")
        val bufferStream = ByteArrayInputStream(certBuffer.toByteArray())
        val cert = cf.generateCertificate(bufferStream)
        // The result is a certificate entry rather than a key entry, which is why keyAliasExists
        // reports false for this alias.
        keyStore.setCertificateEntry(keyAlias, cert)
        saveKeyStore(MMECore.instance.appContext, keyStore)

        bufferStream.close()
        certBuffer.close()
    }

    companion object {
        private val utf8Charset = Charset.forName("UTF-8")

        /**
         * Fixed PEM text whose last line ends in the XXX marker; the key's Base64 is inserted
         * directly after it.
         */
        private val certificateHeaderBytes: ByteArray =
            ("-----BEGIN CERTIFICATE-----\nMIICkjCCAfugAwIBAgIBADANBgkqhkiG9w0BAQIFADA7MQswCQYDVQQGEwJVUzEN\n" +
                    "MAsGA1UEChMESmF2YTEdMBsGA1UECxMUU3VuSlNTRSBUZXN0IFNlcml2Y2UwHhcN\n" +
                    "MTExMTE4MTExNDA0WhcNMzIxMDI4MTExNDA0WjA7MQswCQYDVQQGEwJVUzENMAsG\n" +
                    "A1UEChMESmF2YTEdMBsGA1UECxMUU3VuSlNTRSBUZXN0IFNlcml2Y2UwgZ8wDQYJ\n" +
                    "KoZIhvcNAQEBBQADgY0AMIGJAoGBAPGyB9tugUGgxtdeqe0qJEwf9x1Gy4BOi1yR\n" +
                    "wzDZY4H5LquvIfQ2V3J9X1MQENVsFvkvp65ZcFcy+ObOucXUUPFcd/iw2DVb5QXA\n" +
                    "ffyeVqWD56GPi8Qe37wrJO3L6fBhN9oxp/BbdRLgjU81zx8qLEyPODhPMxV4OkcA\n" +
                    "SDwZTSxxAgMBAAGjgaUwgaIwHQYDVR0OBBYEFLOAtr/YrYj9H04EDLA0fd14jisF\n" +
                    "MGMGA1UdIwRcMFqAFLOAtr/YrYj9H04EDLA0fd14jisFoT+kPTA7MQswCQYDVQQG\n" +
                    "EwJVUzENMAsGA1UEChMESmF2YTEdMBsGA1UECxMUU3VuSlNTRSBUZXN0IFNlcml2\n" +
                    "Y2WCAQAwDwYDVR0TAQH/BAUwAwEB/zALBgNVHQ8EBAMCAQYwDQYJKoZIhvcNAQEC\n" +
                    "BQADgYEAr8ExpXu/FTIRiMzPm0ubqwME4lniilwQUiEOD/4BQADgYEAr8ExpXu/F\n" +
                    "TIRiMzPmubZZZZZZZZZZZZZZXXX\n").toByteArray(utf8Charset)
        private val certificateFooterBytes: ByteArray =
            "\nXXXRGvtM=\n-----END CERTIFICATE-----".toByteArray(utf8Charset)
    }

    /**
     * A fresh random 12-byte IV is made on every encryption, so no IV repeats under the same key
     * through these methods.
     */
    private fun generateGcmIv(): ByteArray {
        val iv = ByteArray(12)
        val random = SecureRandom()
        random.nextBytes(iv)
        return iv
    }

    private fun parsePublicKey(bytes: ByteArray): PublicKey {
        val spec = X509EncodedKeySpec(bytes)
        return KeyFactory.getInstance("RSA").generatePublic(spec)
    }

    /**
     * Overwrites the whole file with the current in-memory store, using a null password.
     */
    private fun saveKeyStore(context: Context, keyStore: KeyStore) {
        FileOutputStream("${context.filesDir.path}/keystore.jks").use { stream ->
            keyStore.store(stream, null)
        }
    }

    /**
     * From API 23 the GCM tag length is set explicitly to 128 bits; older API levels pass only the
     * IV.
     */
    private fun createGcmParameterSpec(iv: ByteArray): AlgorithmParameterSpec {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            GCMParameterSpec(128, iv, 0, iv.size)
        } else {
            IvParameterSpec(iv)
        }
    }
}
