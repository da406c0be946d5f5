package lib;

/**
 * How a reader addresses a service: by project id or by mobile app id. HCE puts it in the AID's
 * mode byte, BLE in the service UUID.
 */
public enum AidMode {
    ProjectIdMode,
    MobileAppIdMode
}
