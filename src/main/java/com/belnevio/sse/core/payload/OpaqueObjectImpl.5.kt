package com.belnevio.sse.core.payload

import com.belnevio.InMobileException
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.ext.base64Decode
import com.belnevio.sse.ext.base64Encode
import com.belnevio.sse.ext.sha256
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.HeaderData
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.ServerKeys

class OpaqueObjectImpl : IOpaqueObjectCore {

    companion object

    private suspend fun validatePayload(
        serverKeys: String, body: ByteArray, headerData: HeaderData, payload: Payload
    ): InMobileResult<Boolean> {
        // Runs outside the try, so failures while parsing keys or decoding Base64 propagate
        // instead of becoming an error result.
        val keys = MMECore.instance.serializer.deserialize(serverKeys, ServerKeys::class.java)
        val pubKey = keys.signingPubKey.base64Decode()
        // Signature covers only the header digest string as UTF-8 bytes; the body is tied in
        // through the bodyMd check below.
        val signedData = payload.header.digest.toByteArray()
        val signature = payload.integrity.signature.base64Decode()

        try {
            val replayDetectionStatus = MMECore.instance.storage
                .getString(ColorBoxes.COLORBOX_BLACK, "replayDetectionStatus")
            // Replay detection is on unless a non-blank status other than "enable" is stored
            val replayStatus =
                if (replayDetectionStatus.isNullOrBlank()) "enable" else replayDetectionStatus

            // Broadcast messages always skip replay detection.
            if (replayStatus == "enable" && headerData.headerDataCrypto.broadcastMessage.not()) {
                val result = runReplayDetection(headerData.headerDataAntiReplay)
                when {
                    result.isSuccess.not() -> {
                        Bio.e("REPLAY_DETECTION_ERROR", result)
                        // A replay failure is returned before the signature is checked.
                        return result
                    }
                }
            }
            
            val signatureValid =
                MMECore.instance.crypto.verifyOpaqueObjectSignature(pubKey, signedData, signature)
            if (signatureValid.not()) throw InMobileException(
                "INVALID_OPAQUE_OBJECT", "8001", "Invalid payload"
            )
            
            // bodyMd must exactly equal the Base64 text of the body's SHA-256 hash.
            val bodyValid = headerData.headerDataCrypto.bodyMd == body.sha256().base64Encode()
            if (bodyValid.not()) throw InMobileException(
                "INVALID_OPAQUE_OBJECT", "8002", "Invalid payload"
            )
            
            return InMobileResult(true, true)
        } catch (e: InMobileException) {
            Bio.e("PAYLOAD_VALIDATION_ERROR", e)
            return InMobileResult(error = e)
        }
    }

}
