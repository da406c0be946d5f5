package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.Payload
import kotlinx.coroutines.q0_2

class ApiCoreImpl : IApiCore {

    // Builds the pending-messages request and returns the serialized payload as UTF-8 bytes.
    override suspend fun generatePendingMessagesRequest(): InMobileResult<ByteArray> {
        // Checked first, so an uninitialized SDK returns error 1136 without touching the core or
        // its serializer.
        if (MMECore.getInstance().isInitialized) {
            val core = MMECore.getInstance()
            return q0_2.b {
                val result =
                    opaqueObjectCore.generatePendingMessagesRequest()
                // On failure only the error is passed on, and no payload bytes are produced.
                if (result.isSuccess) {
                    val serialized =
                        core.serializer.serialize(result.result, Payload::class.java)
                    InMobileResult(true, serialized.toByteArray(Charsets.UTF_8))
                } else {
                    InMobileResult(error = result.error)
                }
            }
        } else {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1136",
                "Device is not initialized"
            )
        }
    }

}
