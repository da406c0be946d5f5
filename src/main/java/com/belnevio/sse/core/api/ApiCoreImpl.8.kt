package com.belnevio.sse.core.api

import com.belnevio.InAuthenticateMessage
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.payload.IOpaqueObjectCore
import com.belnevio.sse.models.Payload
import java.util.HashMap
import kotlinx.coroutines.coroutineScope

class ApiCoreImpl constructor(
    internal val opaqueObjectCore: IOpaqueObjectCore
) : IApiCore {

    /**
     * Generates the customer response payload for the given message and returns it serialized as UTF-8 bytes.
     */
    override suspend fun generateCustomerResponsePayload(
        message: InAuthenticateMessage,
        username: String,
        passwordHash: String,
        customerResponse: String
    ): InMobileResult<ByteArray> {
        // Without initialization no payload is built; the fixed "SDK_NOT_INITIALIZED" result is
        // returned.
        return if (MMECore.getInstance().isInitialized()) {
            val mme = MMECore.getInstance()

            coroutineScope {
                val evb = HashMap<String, String>()
                evb["type"] = "customer_messages_get"

                // Only the message's confirmation ID is forwarded.
                val res = opaqueObjectCore.generateCustomerResponsePayload(
                    message.confirmationID,
                    username,
                    passwordHash,
                    customerResponse
                )
                // On failure the opaque-object layer's error is passed through unchanged and no
                // bytes are returned.
                if (res.isSuccess) {
                    val json = mme.serializer.serialize(res.result, Payload::class.java)
                    // The result is serialized as a Payload to JSON text, then encoded as UTF-8,
                    // so callers receive bytes.
                    InMobileResult(true, json.toByteArray(Charsets.UTF_8), null)
                } else
                    InMobileResult(false, null, res.error)
            }

        } else
            return InMobileResult.errorResult("SDK_NOT_INITIALIZED", "1136", "Device is not initialized")
    }

}
