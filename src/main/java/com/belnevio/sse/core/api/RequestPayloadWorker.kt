package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.models.Payload
import kotlinx.coroutines.CoroutineScope

/**
 * Builds the list request payload for [requestList] at [version] and hands it back serialized as
 * UTF-8 bytes. [callbackId] names the caller's request; none is sent.
 */
internal class RequestPayloadWorker(
    private val requestList: List<String>,
    private val impl: ApiCoreImpl,
    private val version: String?,
    private val callbackId: String?
) : suspend (CoroutineScope) -> InMobileResult<ByteArray> {

    override suspend fun invoke(scope: CoroutineScope): InMobileResult<ByteArray> {
        val payloadResult = impl.opaqueObjectCore.generateListRequestPayload(requestList, version)
        if (!payloadResult.isSuccess) return InMobileResult(error = payloadResult.error)
        val payloadString = MMECore.getInstance().serializer
            .serialize(payloadResult.result, Payload::class.java)
        return InMobileResult(true, payloadString.toByteArray(Charsets.UTF_8))
    }
}
