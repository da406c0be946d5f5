package com.belnevio.sse.datacollection.snapshots

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.belnevio.sse.core.MMECore
import com.belnevio.sse.datacollection.IDataModel
import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.snapshots.models.ModelListWrapper
import com.belnevio.sse.datacollection.snapshots.models.WifiConnectionModel
import com.belnevio.sse.ext.permissionGranted

/** The Wi-Fi connection and what the Wi-Fi chip supports; empty without the Wi-Fi state permission. */
internal object WifiConnectionSnapshot : ISnapshot {
    override val snapshotType: Snapshots
        get() = Snapshots.WIFI_CONNECTION

    @Suppress("DEPRECATION")
    override fun capture(): IDataModel {
        val context = MMECore.instance.appContext
        if (!context.permissionGranted(Manifest.permission.ACCESS_WIFI_STATE)) {
            return ModelListWrapper<WifiConnectionModel>(emptyList())
        }
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
            ?: return ModelListWrapper<WifiConnectionModel>(emptyList())
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        val info = wifi.connectionInfo
        val ip = info?.ipAddress ?: 0
        return ModelListWrapper(
            listOf(
                WifiConnectionModel(
                    ipAddress = "${ip and 0xff}.${ip shr 8 and 0xff}.${ip shr 16 and 0xff}.${ip shr 24 and 0xff}",
                    linkSpeed = info?.linkSpeed?.toString(),
                    networkId = info?.networkId?.toString(),
                    rssi = info?.rssi?.toString(),
                    ssid = info?.ssid,
                    is5GhzBandSupported = wifi.is5GHzBandSupported,
                    deviceToApRttSupported = wifi.isDeviceToApRttSupported,
                    enhancedPowerReportingSupported = wifi.isEnhancedPowerReportingSupported,
                    p2pSupported = wifi.isP2pSupported,
                    preferredNetworkOffloadSupported = wifi.isPreferredNetworkOffloadSupported,
                    scanAlwaysAvailable = wifi.isScanAlwaysAvailable,
                    tdlsSupported = wifi.isTdlsSupported,
                    isActNetworkMetered = connectivity?.isActiveNetworkMetered
                )
            )
        )
    }
}
