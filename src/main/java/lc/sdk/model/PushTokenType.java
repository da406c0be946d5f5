package lc.sdk.model;

/**
 * The push service that issued the device's push token; stored by its value.
 */
public enum PushTokenType {
    UNKNOWN(0),
    GCM(1),
    FCM(2);

    private final int value;

    PushTokenType(int value) {this.value = value;}

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give UNKNOWN.
     */
    public static PushTokenType fromValue(int value) {
        for (PushTokenType type : values()) {
            if (type.value == value) return type;
        }
        return UNKNOWN;
    }
}
