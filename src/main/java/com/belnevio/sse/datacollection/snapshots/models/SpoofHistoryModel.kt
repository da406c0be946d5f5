/*
 * Holds one record of device identifier, network address and location readings as a
 * Gson-serializable value, with JSON keys taken from the SerializedName annotations rather than
 * the property names. Every property has a default: the five wifi MAC fields get a fixed non-null
 * string, the counts and sizes get zero, mockLocation gets false and the remaining strings get
 * null. An instance can therefore be built with only the known readings given. Through IDataModel,
 * cast hands back the same instance, and castToModel returns it with its concrete type.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

/**
 * As a data class, equals, hashCode and copy cover all 28 constructor properties, so two records
 * are equal only when every reading matches.
 */
data class SpoofHistoryModel(
    @SerializedName("wifi_mac_1")
    val wifiMac1: String = "02:00:00:00:00:00",
    @SerializedName("wifi_mac_2")
    val wifiMac2: String = "02:00:00:00:00:00",
    @SerializedName("wifi_mac_3")
    val wifiMac3: String = "02:00:00:00:00:00",
    @SerializedName("wifi_mac_4")
    val wifiMac4: String = "02:00:00:00:00:00",
    @SerializedName("wifi_mac_5")
    val wifiMac5: String = "02:00:00:00:00:00",
    @SerializedName("location_wifi_latitude")
    val locationWifiLatitude: String? = null,
    @SerializedName("location_wifi_longitude")
    val locationWifiLongitude: String? = null,
    @SerializedName("location_gps_latitude")
    val locationGpsLatitude: String? = null,
    @SerializedName("location_gps_longitude")
    val locationGpsLongitude: String? = null,
    @SerializedName("location_cell_latitude_cdma")
    val locationCellLatitudeCdma: String? = null,
    @SerializedName("location_cell_longitude_cdma")
    val locationCellLongitudeCdma: String? = null,
    @SerializedName("location_cellid_gsm")
    val locationCellIdGsm: String? = null,
    @SerializedName("location_areacode_gsm")
    val locationAreaCodeGsm: String? = null,
    @SerializedName("num_cameras")
    val numCameras: Int = 0,
    @SerializedName("screen_size_width")
    val screenSizeWidth: Int = 0,
    @SerializedName("screen_size_height")
    val screenSizeHeight: Int = 0,
    @SerializedName("boot_id")
    val bootId: String? = null,
    @SerializedName("factory_reset_time")
    val factoryResetTime: String? = null,
    @SerializedName("p2p_address_1")
    val p2pAddress1: String? = null,
    @SerializedName("p2p_address_2")
    val p2pAddress2: String? = null,
    @SerializedName("p2p_address_3")
    val p2pAddress3: String? = null,
    @SerializedName("p2p_address_4")
    val p2pAddress4: String? = null,
    @SerializedName("resilient")
    val resilientId: String? = null,
    @SerializedName("mock_location")
    val mockLocation: Boolean = false,
    @SerializedName("ia_id_1")
    val androidId: String? = null,
    @SerializedName("ia_id_2")
    val advertisingId: String? = null,
    @SerializedName("ia_id_3")
    val gsfId: String? = null,
    @SerializedName("device_id_1")
    val drmId: String? = null,
): IDataModel {

    // Satisfies IDataModel by delegating to castToModel, so the caller gets this same object, not
    // a copy.
    override fun cast(): IDataModel {
        return castToModel()
    }

    // Returns the receiver unchanged, typed as SpoofHistoryModel, so callers get the concrete type
    // without an explicit cast.
    fun castToModel(): SpoofHistoryModel { return this }
}
