/*
 * Holds an aggregated log payload for Gson: data maps each key to a wrapped model list, and the
 * other fields are written under the snake_case JSON names set by SerializedName, with type
 * defaulting to aggregate_log.
 */
package com.belnevio.sse.models.appobjects

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.models.IApplicationObject

/**
 * Only data and logCollectionTime have no defaults, so every caller must pass them; permId and
 * devicePid stay empty strings unless given, and the nullable fields are null when omitted.
 */
data class LogsApplicationObject(
    override var type: String = "aggregate_log",
    val data: Map<String, ModelListWrapper<*>>,
    @SerializedName("perm_id")
    @Deprecated(message = "We hardcode this to empty string, server does not require it so we should remove it")
    val permId: String = "",

    @SerializedName("device_pid")
    @Deprecated(message = "We hardcode this to empty string, server does not require it so we should remove it")
    val devicePid: String = "",

    @SerializedName("transaction_id")
    val transactionId: String? = null,

    @SerializedName("checked_at")
    val checkedAt: String? = null,

    @SerializedName("sdk_version")
    val sdkVersion: String = "Android-MME-10.4.1",

    @SerializedName("ia_id_3")
    val iaId3: String? = null,

    @SerializedName("log_collection_time_seconds")
    val logCollectionTime: Float,

) : IApplicationObject
