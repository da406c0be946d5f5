/*
 * Gson-serializable application object whose "data" entry holds an AndroidMessageDigestContainer,
 * paired with the type string required by IApplicationObject.
 */
package com.belnevio.sse.models.appobjects

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.models.AndroidMessageDigestContainer
import com.belnevio.sse.models.IApplicationObject

data class AmdApplicationObject(override var type: String,

                                @SerializedName("data")
                                var data: AndroidMessageDigestContainer) : IApplicationObject
