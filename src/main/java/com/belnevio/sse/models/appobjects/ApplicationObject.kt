/*
 * General application object pairing a type string with optional payload data, which Gson maps to
 * the keys "type" and "data".
 */
package com.belnevio.sse.models.appobjects

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.IAppObjectData
import com.belnevio.sse.models.IApplicationObject

/**
 * Because data defaults to null, callers can build it from a type alone.
 */
data class ApplicationObject(@SerializedName("type")
                             override var type: String,
                             @SerializedName("data")
                             var data: IAppObjectData? = null)
    : IApplicationObject
