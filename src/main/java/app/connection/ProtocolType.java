package app.connection;

/**
 * How a reader addresses the service it connects to (lib.AidMode at the plugin's level).
 */
public enum ProtocolType {
    ProjectIdMode,
    MobileAppIdMode,
    Unknown
}
