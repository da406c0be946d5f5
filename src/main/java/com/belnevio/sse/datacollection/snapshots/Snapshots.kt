package com.belnevio.sse.datacollection.snapshots

/**
 * The kinds of snapshot the engine collects. [clientLogName] is the name the server's log
 * configuration uses for it and [payloadKey] the key its models have in a log payload.
 */
enum class Snapshots(val clientLogName: String) {
    ACCELEROMETER("accelerometer"),
    APP_ACTIVITY("app_activity"),
    APP_DATA_USAGE("app_data_usage"),
    APP_INSTALLED_LIST("app_installed_list"),
    BATTERY_INFO("battery_info"),
    BLUETOOTH_INFO("bluetooth_info"),
    CAMERA_INFO("camera_info"),
    DEVICE_INFO("device_info_logs"),
    TELEPHONY_INFO("telephony_info"),
    GPS("gps"),
    GPS_POLLING("polling_gps_location_logs"),
    NETWORK_DATA_USAGE("network_data_usage"),
    GRANTED_PERMISSIONS("granted_permissions"),
    DEVICE_ACCESS("device_access"),
    ROOT("root_check_logs"),
    ROOT_DEEP("root_deep_check_logs"),
    MALWARE("malware_info_logs"),
    WHITEBOX_POLICY("whitebox_policy"),
    WIFI_CONNECTION("wifi_connection"),
    WIFI_NEIGHBORS("wifi_neighbors"),
    SPOOF_HISTORY("spoof_history"),
    MANIFEST_SEVERITY("manifest_severity"),
    SCREEN("screen"),
    SYSTEM_SETTINGS("system_settings"),
    AUGMENTED_DEVICE_INFO("augmented_device_info"),
    POWER_MANAGER("power_manager");

    val payloadKey: String
        get() = clientLogName
}
