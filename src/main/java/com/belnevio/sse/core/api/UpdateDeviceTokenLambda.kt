package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.IMMECore
import com.belnevio.sse.models.Payload
import kotlinx.coroutines.CoroutineScope

internal class UpdateDeviceTokenLambda(
    private val impl: ApiCoreImpl,
    private val token: String,
    private val mmeCore: IMMECore): suspend (CoroutineScope) -> InMobileResult<ByteArray> {
    override suspend fun invoke(scope: CoroutineScope): InMobileResult<ByteArray> {
        val payloadTry = impl.opaqueObjectCore.generateUpdateDeviceTokenPayload(token)

        // A failed payload result is returned with its error, and nothing is serialized.
        if (!payloadTry.isSuccess) {
            return InMobileResult(error = payloadTry.error)
        }

        val json = mmeCore.serializer.serialize(payloadTry.result, Payload::class.java)
        // The JSON string is encoded as UTF-8 bytes.
        return InMobileResult(true, json.toByteArray())
    }
}
