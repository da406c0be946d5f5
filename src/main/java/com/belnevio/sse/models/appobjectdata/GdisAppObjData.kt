package com.belnevio.sse.models.appobjectdata

import com.google.gson.annotations.SerializedName

/**
 * The GDIS app object.
 * Attributes:
 *  - [drmId] The DRM id, serialized as device_id_1
 */
data class GdisAppObjData(
    @SerializedName("device_id_1") val drmId: String? = null
)
