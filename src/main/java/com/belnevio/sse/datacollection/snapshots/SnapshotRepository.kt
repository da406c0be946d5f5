/*
 * Maps each Snapshots constant to the singleton collector object that handles it, and exposes the
 * full set of collectors and a lookup from a client log name back to its constant. Callers go from
 * a name to a Snapshots constant through snapshotFromClientName, then to a collector through get.
 */
package com.belnevio.sse.datacollection.snapshots

import com.belnevio.sse.datacollection.ISnapshot
import com.belnevio.sse.datacollection.ISnapshotRepository
import com.belnevio.sse.datacollection.snapshots.finance.AppDataUsageSnapshot
import com.belnevio.sse.datacollection.snapshots.finance.AppInstallationInfoSnapshot
import com.belnevio.sse.datacollection.snapshots.finance.ManifestSeveritySnapshot

/**
 * Holds no state; every call returns the same singleton snapshot objects.
 */
object SnapshotRepository : ISnapshotRepository {

    /**
     * The when is used as an expression with no else branch, so the compiler rejects a new
     * Snapshots constant until it gets a branch here.
     */
    override fun get(snapshot: Snapshots): ISnapshot {
        return when (snapshot) {
            Snapshots.ACCELEROMETER -> AccelerometerSnapshot
            Snapshots.APP_ACTIVITY -> AppActivitySnapshot
            Snapshots.APP_DATA_USAGE -> AppDataUsageSnapshot
            Snapshots.APP_INSTALLED_LIST -> AppInstallationInfoSnapshot
            Snapshots.BATTERY_INFO -> BatterySnapshot
            Snapshots.BLUETOOTH_INFO -> BluetoothSnapshot
            Snapshots.CAMERA_INFO -> CameraSnapshot
            Snapshots.DEVICE_INFO -> DeviceInfoSnapshotFull
            Snapshots.TELEPHONY_INFO -> TelephonyInfoSnapshotFull
            Snapshots.GPS -> GpsSnapshot
            Snapshots.GPS_POLLING -> GpsPollingSnapshot
            Snapshots.NETWORK_DATA_USAGE -> NetDataUsageSnapshot
            Snapshots.GRANTED_PERMISSIONS -> GrantedPermissionsSnapshot
            Snapshots.DEVICE_ACCESS -> DeviceAccessSnapshot
            Snapshots.ROOT -> RootSnapshot
            Snapshots.ROOT_DEEP -> DeepRootSnapshot
            Snapshots.MALWARE -> MalwareSnapshot
            Snapshots.WHITEBOX_POLICY -> WhiteboxPolicySnapshot
            Snapshots.WIFI_CONNECTION -> WifiConnectionSnapshot
            Snapshots.WIFI_NEIGHBORS -> WifiNeighborsSnapshot
            Snapshots.SPOOF_HISTORY -> SpoofHistorySnapshot
            Snapshots.MANIFEST_SEVERITY -> ManifestSeveritySnapshot
            Snapshots.SCREEN -> ScreenInfoSnapshot
            Snapshots.SYSTEM_SETTINGS -> SystemSettingsSnapshot
            Snapshots.AUGMENTED_DEVICE_INFO -> AugmentedDeviceInfoSnapshot
            Snapshots.POWER_MANAGER -> PowerManagerSnapshot
        }
    }

    /**
     * This list is kept by hand, apart from get, so a new collector must be added in both places
     * or it will be reachable by get but missing here.
     */
    override fun getAll(): List<ISnapshot> {
        // A fresh mutable list is built on each call, so a caller that changes it does not affect
        // later calls.
        val list: MutableList<ISnapshot> = mutableListOf()
        list.add(AccelerometerSnapshot)
        list.add(AppActivitySnapshot)
        list.add(AppDataUsageSnapshot)
        list.add(AppInstallationInfoSnapshot)
        list.add(AugmentedDeviceInfoSnapshot)
        list.add(BatterySnapshot)
        list.add(BluetoothSnapshot)
        list.add(CameraSnapshot)
        list.add(DeviceAccessSnapshot)
        list.add(DeviceInfoSnapshotFull)
        list.add(GpsSnapshot)
        list.add(GpsPollingSnapshot)
        list.add(GrantedPermissionsSnapshot)
        list.add(MalwareSnapshot)
        list.add(ManifestSeveritySnapshot)
        list.add(NetDataUsageSnapshot)
        list.add(PowerManagerSnapshot)
        list.add(RootSnapshot)
        list.add(DeepRootSnapshot)
        list.add(SpoofHistorySnapshot)
        list.add(ScreenInfoSnapshot)
        list.add(SystemSettingsSnapshot)
        list.add(TelephonyInfoSnapshotFull)
        list.add(WhiteboxPolicySnapshot)
        list.add(WifiConnectionSnapshot)
        list.add(WifiNeighborsSnapshot)
        return list
    }

    /**
     * Exact, case-sensitive match on clientLogName; returns null when no constant matches, and the
     * first constant in declaration order if several share a name.
     */
    override fun snapshotFromClientName(clientName: String) =
        Snapshots.values().find { it.clientLogName == clientName }


}
