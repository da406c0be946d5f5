package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IAppObjectData

/**
 * The delta app object.
 * Attributes:
 *  - [type] The app object type
 *  - [fromVersion] The version of the application the mobile device is updating from
 *  - [toVersion] The version of the application the mobile device is updating to
 */
data class DeltaAppObjData(
    override var type: String?,
    @SerializedName("from_version") val fromVersion: String?,
    @SerializedName("to_version") val toVersion: String? = null
) : IAppObjectData
