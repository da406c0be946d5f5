/*
 * Push providers; the value of APPLE is APN, so for that constant getValue differs from name().
 */
package app.filesync.model;

public enum PushProvider {
    NONE("NONE"),
    GCM("GCM"),
    FCM("FCM"),
    APPLE("APN");

    private String value;

    PushProvider(String provider) {
        this.value = provider;
    }

    public String getValue() {
        return value;
    }
}
