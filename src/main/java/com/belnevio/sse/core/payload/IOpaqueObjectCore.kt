package com.belnevio.sse.core.payload

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.datacollection.snapshots.Snapshots
import com.belnevio.sse.models.DisabledLogs
import com.belnevio.sse.models.Payload
import com.belnevio.sse.models.Response

/** Builds the signed and encrypted payloads sent to the server and opens its responses. */
internal interface IOpaqueObjectCore {
    suspend fun generateCustomerResponsePayload(
        confirmationId: String?,
        response: String?,
        eventId: String?,
        priority: String?,
    ): InMobileResult<Payload>

    suspend fun generateDeltaRequestPayload(
        requestList: List<String>,
        fromVersion: String?,
        toVersion: String?,
    ): InMobileResult<Payload>

    suspend fun generateListRequestPayload(requestList: List<String>, version: String?): InMobileResult<Payload>

    suspend fun generateLogPayload(
        snapshots: List<Snapshots>,
        includeAndroidMessageDigest: Boolean,
        customLog: Map<String, String>?,
        transactionId: String?,
        instructionSetImpact: DisabledLogs?
    ): InMobileResult<Payload>

    suspend fun generatePendingMessagesRequest(): InMobileResult<Payload>

    suspend fun generateRegistrationPayload(customLog: Map<String, String>?, deviceToken: String?): InMobileResult<Payload>

    suspend fun generateUbaPayload(payload: String): InMobileResult<Payload>

    suspend fun generateUnregisterPayload(): InMobileResult<Payload>

    suspend fun generateUpdateDeviceTokenPayload(deviceToken: String?): InMobileResult<Payload>

    suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Response>
}
