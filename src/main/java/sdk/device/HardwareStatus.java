package sdk.device;

/**
 * The state of a device's RF interface as the SDK reports it.
 */
public enum HardwareStatus {
    NOT_HW_ENABLED,
    HW_ENABLED,
    NOT_SUPPORTED,
    ACTIVATED,
    DEACTIVATED
}
