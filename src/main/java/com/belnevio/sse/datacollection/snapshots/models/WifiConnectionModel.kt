/*
 * Holds a Wi-Fi connection snapshot as a Gson-serializable record, where each property maps to a
 * JSON key, mostly through SerializedName, and every field except the MAC address is optional.
 */
package com.belnevio.sse.datacollection.snapshots.models

import com.google.gson.annotations.SerializedName
import com.belnevio.sse.datacollection.IDataModel

/**
 * rssi and ssid have no SerializedName, so Gson uses the property names as their keys; macAddress
 * is the only non-null field and falls back to a fixed default, so it has a value even when every
 * other field is null.
 */
data class WifiConnectionModel(
        @SerializedName("ip") val ipAddress: String? = null,
        @SerializedName("linkspeed") val linkSpeed: String? = null,
        @SerializedName("macaddr") val macAddress: String = "02:00:00:00:00:00",
        @SerializedName("networkid") val networkId: String? = null,
        val rssi: String? = null,
        val ssid: String? = null,
        @SerializedName("is_5ghz_band_supported")
        val is5GhzBandSupported: Boolean? = null,
        @SerializedName("is_device_to_ap_rtt_supported")
        val deviceToApRttSupported: Boolean? = null,
        @SerializedName("is_enhanced_power_reporting_supported")
        val enhancedPowerReportingSupported: Boolean? = null,
        @SerializedName("is_p2p_supported")
        val p2pSupported: Boolean? = null,
        @SerializedName("is_preferred_network_offload_supported")
        val preferredNetworkOffloadSupported: Boolean? = null,
        @SerializedName("is_scan_always_available")
        val scanAlwaysAvailable: Boolean? = null,
        @SerializedName("is_tdls_supported")
        val tdlsSupported: Boolean? = null,
        @SerializedName("is_active_network_metered")
        val isActNetworkMetered: Boolean? = null) : IDataModel {
    /**
     * Satisfies IDataModel by returning this same instance typed as WifiConnectionModel, with no
     * copy or conversion.
     */
    override fun cast(): WifiConnectionModel =
            this
}
