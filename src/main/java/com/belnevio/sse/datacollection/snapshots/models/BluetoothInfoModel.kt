package com.belnevio.sse.datacollection.snapshots.models

import com.belnevio.sse.datacollection.IDataModel
import com.google.gson.annotations.SerializedName

/** The Bluetooth adapter's state as the Bluetooth snapshot reports it. */
data class BluetoothInfoModel(
    @SerializedName("bluetooth_name") val bluetoothName: String? = null,
    @SerializedName("bluetooth_state") val bluetoothState: String? = null,
    @SerializedName("bluetooth_scan_mode") val bluetoothScanMode: String? = null,
    @SerializedName("bluetooth_enabled") val bluetoothEnabled: String? = null,
    @SerializedName("bluetooth_discovering") val bluetoothDiscovering: String? = null,
    @SerializedName("bluetooth_paired_devices") val bluetoothPairedDevices: String? = null,
    @SerializedName("bluetooth_discoverability") val bluetoothDiscoverability: String? = null,
    @SerializedName("bluetooth_discoverability_timeout") val bluetoothDiscoverabilityTimeout: String? = null
) : IDataModel {
    override fun cast(): IDataModel = this
}
