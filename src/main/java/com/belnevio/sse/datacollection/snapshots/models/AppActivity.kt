/*
 * Holds one app activity record that Gson maps to JSON, with three properties using snake_case
 * keys.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable, so a key missing from the JSON leaves that property null.
 */
data class AppActivity(
    val name: String? = null,
    @SerializedName("package_name") val packageName: String? = null,
    @SerializedName("processed_id") val processId: String? = null,
    @SerializedName("process_number_of_activity") val processActivityCount: String? = null,
)
