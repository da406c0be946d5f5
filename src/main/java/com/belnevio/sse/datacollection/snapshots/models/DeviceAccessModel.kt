/*
 * Holds three optional string values that Gson maps to and from snake_case JSON keys, each
 * defaulting to null.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName

/**
 * All values stay as raw text, with no parsing or checks here.
 */
data class DeviceAccessModel(
    @SerializedName("fp_status")
    val fpStatus: String? = null,
    @SerializedName("fp_checked_at")
    val fpCheckedAt: String? = null,
    @SerializedName("fp_set_changed")
    val fpSetChanged: String? = null,
)
