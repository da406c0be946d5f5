package sdk.plugin;

/**
 * Error codes that the reader plugin reports to the SDK core.
 */
public enum PluginErrorCode {
    GENERAL_ERROR(1),
    ACTIVATE_INTERFACE_ERROR(2),
    LC_MESSAGE_QUEUE_FULL(3),
    LC_SERVICE0_QUEUE_FULL(4),
    FILE_NOT_FOUND(5);

    private final int code;

    PluginErrorCode(int code) {this.code = code;}

    /**
     * Unknown codes fall back to GENERAL_ERROR.
     */
    public static PluginErrorCode fromCode(int code) {
        for (PluginErrorCode value : values()) {
            if (value.code == code) return value;
        }
        return GENERAL_ERROR;
    }

    public int getCode() {
        return code;
    }
}
