/*
 * Extends Metadata with an app identifier that Gson serializes under the key app_sku, and forwards
 * every other argument unchanged to the Metadata constructor.
 */
package com.belnevio.sse.models

import com.google.gson.annotations.SerializedName

/**
 * Only appId is a property here; the other parameters are passed on by position, so their order
 * must match Metadata's constructor.
 */
class MetadataWithSku(
    @SerializedName("app_sku") val appId: String? = null,
    build_protection: String? = null,
    emulator_score: Int = 0,
    emulator_name: String? = null,
    sdk_version: String = "Android-MME-10.4.1",
    inauthenticate_sdk_version: String? = "Android-INAUTHENTICATE-2.1.0",
    pid: Array<NameValuePair>? = null,
    device_info: Array<NameValuePair>? = null,
    transactionId: String? = null,
    instructionSetImpact: DisabledLogs? = null,
    localLogConfig: List<String>? = null,
    apiStats: List<NameValuePair>? = null
) : Metadata(
    build_protection,
    emulator_score,
    emulator_name,
    sdk_version,
    inauthenticate_sdk_version,
    pid,
    device_info,
    transactionId,
    instructionSetImpact,
    localLogConfig,
    apiStats
)
