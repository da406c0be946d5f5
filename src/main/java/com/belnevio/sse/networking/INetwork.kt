package com.belnevio.sse.networking

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.models.Payload

/** Sends the engine's payloads to its server. */
interface INetwork {
    /** Prepares the network ahead of use. */
    fun preload()

    /** Posts [data] to [serverUrl] and hands back the server's answer. */
    suspend fun sendBytes(serverUrl: String, data: ByteArray): InMobileResult<NetworkResponse>

    suspend fun sendPayload(payload: Payload): InMobileResult<NetworkResponse>
}
