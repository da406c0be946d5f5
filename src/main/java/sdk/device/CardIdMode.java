package sdk.device;

/**
 * How a reader addresses the SDK's service: by project id or by mobile app id
 * (app.connection.ProtocolType in the reader plugin).
 */
public enum CardIdMode {
    ProjectIdMode,
    MobileAppIdMode
}
