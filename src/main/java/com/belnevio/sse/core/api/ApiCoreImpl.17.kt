package com.belnevio.sse.core.api

import com.google.gson.reflect.TypeToken
import com.belnevio.sse.InMobileResult
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.core.payload.IOpaqueObjectCore
import com.belnevio.sse.core.storage.ColorBoxes
import com.belnevio.sse.logging.Bio
import com.belnevio.sse.models.ErrorData
import com.belnevio.sse.models.RegistrationResponse
import com.belnevio.sse.models.ServerInstructionSet
import com.belnevio.sse.models.SigFileVersions
import com.belnevio.sse.models.SignatureData

// Payload handling: routes each response object by its type and stores its results.
// handleDeltaResponse and storeSigLists are declared in other parts of this class.
class ApiCoreImpl(
    override val opaqueObjectCore: IOpaqueObjectCore,
    override val testDeviceCore: ITestDeviceCode,
    override val APIService: APIService,
    override val paymentCore: PaymentCore,
    override val configurationCore: IConfigurationCore
) : IApiCore {
    override suspend fun handlePayload(opaqueObject: ByteArray): InMobileResult<Map<String, Any>> {
        // Checked before the payload is touched, so an uninitialized SDK always gets code 1254,
        // even for an empty payload.
        if (!MMECore.instance.isInitialized()) {
            return InMobileResult.errorResult(
                "SDK_NOT_INITIALIZED",
                "1254",
                "Device is not initialized"
            )
        }
        // An empty array is rejected here with code 1253 and never reaches opaqueObjectCore.
        if (opaqueObject.isEmpty()) {
            return InMobileResult.errorResult("MISSING_PARAMETER : OPAQUE_OBJECT", "1253", "OpaqueObject is null or empty")
        }
        val core = MMECore.instance
        val opaqueObjectCache = opaqueObjectCore.handlePayload(opaqueObject)
        // Only a failure with no result stops here; a failed call that still carries a result goes
        // on to be processed.
        if (!opaqueObjectCache.isSuccess && opaqueObjectCache.result == null) {
            return InMobileResult(error = opaqueObjectCache.error)
        }
        val resultMap = mutableMapOf<String, Any>()
        // Objects are handled in order, and a later object writing the same key overwrites the
        // earlier value in resultMap.
        opaqueObjectCache.result!!.objs.forEach { obj ->
            if (obj.type == "signature_list") {
                val data =
                    core.serializer.deserialize(obj.data.toString(), SignatureData::class.java)
                storeSigLists(data)
                // Version keys are reported under the renamed type, e.g. a "malwareV2" list is
                // returned under "malware".
                resultMap[data.type.replace("malwareV2", "malware")] = data.version
            } else if (obj.type == "error") {
                val data = core.serializer.deserialize(obj.data.toString(), ErrorData::class.java)
                if (data.type == "license_expired") {
                    // This returns from handlePayload itself, so objects already handled stay
                    // stored, later objects are skipped, and the registered state is not set.
                    return InMobileResult.errorResult(
                        "SDK_LICENSE: NOT FOUND",
                        "1257",
                        "SDK license is expired or does not exist"
                    )
                } else {
                    Bio.e("HandlePayload error: ${data.type}")
                }
            } else if (obj.type == "registration_response") {
                val data =
                    core.serializer.deserialize(
                        obj.data.toString(),
                        RegistrationResponse::class.java
                    )
                data.signatureList.forEach { storeSigLists(it.data) }
                data.versions.forEach { pair ->
                    resultMap[pair.key] = pair.value
                }

                // A missing broadcastkey or data block skips this step.
                data.broadcastkey?.data?.forEach { pair ->
                    core.storage.putString(ColorBoxes.COLORBOX_BLACK, pair.key, pair.value)
                }
            } else if (obj.type == "customer_messages") {
                val items = obj.data.asJsonObject.get("items")
                // If items is not an array, this object adds nothing to the result.
                if (items.isJsonArray) {
                    resultMap["result"] = obj.data.toString()
                    resultMap["messages"] = obj.data.asJsonObject.get("items").toString()
                }
            } else if (obj.type == "response_delta") {
                resultMap.putAll(handleDeltaResponse(obj))
            }
            else if (obj.type == "broadcast_key_set"){
                // A TypeToken keeps the generic map type, which erasure would otherwise drop when
                // deserializing.
                val type = object : TypeToken<HashMap<String, String>>() {}.type
                val keys: HashMap<String, String> = core.serializer.deserialize(obj.data.toString(),
                    type)

                keys.forEach{pair ->
                    core.storage.putString(
                        ColorBoxes.COLORBOX_BLACK,
                        pair.key,
                        pair.value
                    )
                }
            } else if (obj.type == "server_signature_list_version") {
                val signatureVersions = core.serializer
                    .deserialize(obj.data.toString(), SigFileVersions::class.java)
                core.storage.putPlainText(
                    "remoteRootSigVersion",
                    signatureVersions.latestRootVersion
                )
                core.storage.putPlainText(
                    "remoteMwSigVersion",
                    signatureVersions.latestMalwareVersion
                )
                core.storage.putPlainText(
                    "remoteLogConfigVersion",
                    signatureVersions.latestLogConfigVersion
                )
            } else if (obj.type == "server_instruction_set") {
                val serverInstructions =
                    core.serializer.deserialize(
                        obj.data.toString(),
                        ServerInstructionSet::class.java
                    )
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "entitlements",
                    serverInstructions.license.entitlements.toString()
                )
                core.storage.putString(
                    ColorBoxes.COLORBOX_GREY,
                    "disabledLogs",
                    serverInstructions.settings.disabledLogs.toString()
                )
                core.storage.putString(
                    ColorBoxes.COLORBOX_BLACK,
                    "replayDetectionStatus",
                    serverInstructions.settings.replayDetection.status
                )
                // The threshold is scaled by 1000 before storing, e.g. 30 is stored as "30000".
                core.storage.putString(
                    ColorBoxes.COLORBOX_BLACK,
                    "replayDetectionThreshold",
                    (serverInstructions.settings.replayDetection.thresholdTime * 1000).toString()
                )
            }
        }
        // Reached after every object is handled, including when the payload holds no objects.
        core.storage.putString(ColorBoxes.COLORBOX_GREY, "a_registeredState", "true")
        core.setRegistered(true)
        return InMobileResult(true, resultMap)
    }
}
