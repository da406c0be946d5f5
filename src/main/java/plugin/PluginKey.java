package plugin;

/**
 * The settings the SDK core passes to the reader plugin.
 */
public enum PluginKey {
    POWER_LEVEL,
    RSSI,
    SDK_VERSION,
    DEVICE_ID
}
