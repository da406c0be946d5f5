package lc.sdk.model;

/**
 * The device's operating system; stored by its value.
 */
public enum OsType {
    UNKNOWN(0),
    ANDROID(1);

    private final int value;

    OsType(int value) {this.value = value;}

    public int getValue() {
        return value;
    }

    /**
     * Unknown values give UNKNOWN.
     */
    public static OsType fromValue(int value) {
        for (OsType type : values()) {
            if (type.value == value) return type;
        }
        return UNKNOWN;
    }
}
