/*
 * Builds the byte body of a delta request. It reads the malware signature-file version from the
 * collected data sources and generates a payload for the given apps and tag. It then serializes
 * that payload to a string and encodes it as UTF-8.
 */
package com.belnevio.sse.core.api

import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.sources.DataSources
import com.belnevio.sse.datacollection.sources.values.MalwareValues
import com.belnevio.sse.models.Payload

internal suspend fun ApiCoreImpl.deltaPayloadBuilder(
    apps: List<String>,
    tag: String,
): InMobileResult<ByteArray> {
    // The cast fails if this value is absent or is not a String.
    val sigFileVersion =
        MMECore.getInstance().dataSources.get(DataSources.MALWARE)
            .get(MalwareValues.SIGFILE_VERSION) as String
    val payloadResult = opaqueObjectCore.generateDeltaRequestPayload(apps, sigFileVersion, tag)
    // A failed generation returns only its error, and nothing is serialized.
    if (!payloadResult.isSuccess) return InMobileResult(error = payloadResult.error)

    val payload = payloadResult.result

    val payloadString = MMECore.getInstance().serializer
        .serialize(payload, Payload::class.java)
    val payloadBytes = payloadString.toByteArray(Charsets.UTF_8)
    return InMobileResult(true, payloadBytes)
}
