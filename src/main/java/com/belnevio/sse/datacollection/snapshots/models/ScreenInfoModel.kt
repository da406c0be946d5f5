/*
 * Holds a device screen description as one record for Gson serialization, where every property
 * defaults to zero or null, so any subset can be set; SerializedName gives snake_case keys, and
 * unannotated properties keep their own names.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

data class ScreenInfoModel (

    @SerializedName("bounds_height")
    val boundsHeight: Int = 0,

    @SerializedName("bounds_width")
    val boundsWidth: Int = 0,

    @SerializedName("size_height")
    val height: Int = 0,

    @SerializedName("size_width")
    val width: Int = 0,

    @SerializedName("color_depth")
    val colorDepth: Int = 0,

    val orientation: String? = null,

    val density: Int = 0,

    @SerializedName("density_dpi")
    val densityDpi: Float = 0.0f,

    @SerializedName("scaled_density")
    val scaledDensity: Float = 0.0f,

    val xdpi: Float = 0.0f,

    val ydpi: Float = 0.0f,

    @SerializedName("user_interface_style")
    val userInterfaceStyle: String? = null,

) : IDataModel {

    /**
     * Returns this same instance unchanged, typed as ScreenInfoModel.
     */
    override fun cast(): ScreenInfoModel {
        return this
    }
}
