package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.Payload
import kotlinx.coroutines.coroutineScope

class ApiCoreImpl : IApiCore {

    override suspend fun generateRegistration(
        attributes: Map<String, String>,
        notificationToken: String,
        includeDeviceToken: Boolean
    ): InMobileResult<ByteArray> {
        // An uninitialized SDK fails fast with code 1136, and no payload is generated.
        if (!MMECore.getInstance().isInitialized()) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
        // The serializer comes from the instance taken before entering the scope
        val mmeCore = MMECore.getInstance()
        return coroutineScope {
            val regPayloadResult = opaqueObjectCore.generateRegistrationPayload(
                attributes,
                notificationToken
            )

            when (regPayloadResult.isSuccess) {
                // A failed payload passes its original error through unchanged.
                false -> InMobileResult<ByteArray>(error = regPayloadResult.error)
                // On success the serialized payload is returned as UTF-8 bytes.
                true -> InMobileResult(
                    true,
                    mmeCore.serializer.serialize(
                        regPayloadResult.result,
                        Payload::class.java
                    ).toByteArray(Charsets.UTF_8)
                )
            }
        }
    }

    override suspend fun generateUbaPayload(payload: String): InMobileResult<ByteArray?> {
        // Empty or whitespace-only input is rejected before any payload is generated.
        if (payload.isBlank()) {
            return InMobileResult.errorResult("Uba Payload is empty", "", "")
        }
        // If the generated UBA payload is null, this returns a result holding null rather than an
        // error result.
        val ubaPayloadData: Payload = opaqueObjectCore.generateUbaPayload(payload).result as Payload?
            ?: return InMobileResult<ByteArray?>(result = null)
        return InMobileResult<ByteArray?>(
            result = MMECore.getInstance().serializer
                .serialize(ubaPayloadData, Payload::class.java)
                .toByteArray(Charsets.UTF_8)
        )
    }

}
