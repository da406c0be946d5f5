package com.belnevio.sse.core.payload

import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.HeaderData
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.Response
import javax.crypto.spec.SecretKeySpec

internal class OpaqueObjectImpl : IOpaqueObjectCore {

    // Receives an opaque payload, decrypts it, optionally decompresses it, validates it and builds the response.
    @Suppress("UNCHECKED_CAST")
    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Response> {
        val core = MMECore.getInstance()
        val sOpaqueObject = opaqueObject.toString(Charsets.UTF_8)
        // Cheap check before parsing: text without an encryptedBody field is rejected with code
        // 8000, echoing the raw text.
        if (!sOpaqueObject.contains("encryptedBody"))
            return InMobileResult(
                error = InMobileException("INVALID_OPAQUE_OBJECT", "8000", "Invalid response: $sOpaqueObject")
            )

        return try {
            val payload = core.serializer.deserialize(sOpaqueObject, Payload::class.java) as Payload

            val headerData: HeaderData = core.serializer.deserialize(
                payload.header.data.base64Decode().toString(Charsets.UTF_8),
                HeaderData::class.java
            ) as HeaderData

            val rider = MMECore.getInstance().storage.getPlainText("Q@843cU") as String

            val broadcastKey = headerData.headerDataCrypto.broadcastKey

            var broadcastSymDecKey: ByteArray? = null

            if (headerData.headerDataCrypto.broadcastMessage && broadcastKey != null) {
                // The stored value is Base64 text of the raw key; a missing entry leaves this
                // null, so the wrapped key is tried next.
                broadcastSymDecKey = core.storage.getBytes(ColorBoxes.COLORBOX_BLACK, broadcastKey)
                    ?.toString(Charsets.UTF_8)
                    ?.base64Decode()
            }

            // A stored broadcast key wins; otherwise the wrapped key is RSA-decrypted with the
            // SDK_RSA_KEYS private key. With neither, the result is code 8009.
            val symDecryptionKey = broadcastSymDecKey
                ?: headerData.headerDataCrypto.wrappedSymEnckey?.let {
                    val pair = core.crypto.generateRsaKeyPair("SDK_RSA_KEYS")
                    core.crypto.decryptRsa(
                        pair.privateKey,
                        it.base64Decode()
                    )
                } ?: return InMobileResult.errorResult(
                    "INVALID_OPAQUE_OBJECT",
                    "8009",
                    "Invalid response - missing key"
                )

            val iv = headerData.headerDataCrypto.iv

            // The whole array becomes the key, so it must be 16, 24 or 32 bytes for AES; any other
            // length throws and ends as code 8010.
            val symmetricKey = SecretKeySpec(symDecryptionKey, 0, symDecryptionKey.size, "AES")

            var decryptedResponse = MMECore.getInstance().crypto.decryptAes(
                symmetricKey,
                iv.base64Decode(),
                payload.encryptedBody.base64Decode()
            )

            payload.header.gzip.apply {
                if (this) {
                    val decompressionResult = decompress(decryptedResponse)
                    if (!decompressionResult.isSuccess && decompressionResult.result == null)
                        return InMobileResult(error = decompressionResult.error)

                    decryptedResponse = decompressionResult.result!!
                }
                // The header's gzip flag is stored on every payload, true or false.
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "gzipSupport",
                    payload.header.gzip.toString()
                )
            }

            // Validation sees the decrypted and, if gzipped, decompressed bytes, before they are
            // parsed as a Response.
            val validationResult =
                validatePayload(
                    rider,
                    decryptedResponse,
                    headerData, payload
                )

            if (!validationResult.isSuccess && validationResult.error != null)
                return InMobileResult(error = validationResult.error)

            InMobileResult(
                true,
                core.serializer.deserialize(
                    decryptedResponse.toString(Charsets.UTF_8),
                    Response::class.java
                ) as Response
            )
        } catch (e: Exception) {
            // Parse, decode and decryption failures all surface as code 8010, with details only in
            // the log.
            Bio.e("Handle payload error", e)
            InMobileResult(
                error = InMobileException(
                    "INVALID_OPAQUE_OBJECT",
                    "8010",
                    "Invalid payload"
                )
            )
        }
    }

    companion object
}
