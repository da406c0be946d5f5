package telmerex.sdk.core;

/**
 * Numeric codes are grouped by tens per area, and the gaps between groups are unused.
 */
public enum StatusCode {
    OK(0),                                     // All ok
    GENERAL_ERROR(1),                          // Catch all error
    WRONG_PARAMETER(2),                        // Any wrong parameter
    NOT_STARTED(3),

    WRONG_FILE_STATE(20),                      // The file is in wrong state
    FILE_NOT_FOUND(21),                        // The file is not found
    FILE_INVALID(22),                          // The file is invalid
    FILE_CONVERSION_ERROR(23),                 // Could not convert the file

    SDK_NOT_REGISTERED(30),                    // The SDK is not registered
    INTERFACE_NOT_REGISTERED(31),              // The interface is not registered

    LC_MESSAGE_TO_BACKEND_QUEUE_FULL(40),      // The queue of messages to the backend is full

    INVALID_STORAGE_DATA(60),

    DEVICE_STORAGE_FULL(70);

    private int code;

    StatusCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Unknown codes fall back to GENERAL_ERROR, so fromCode(5).getCode() is 1, not 5. A new
     * constant must also be added to this switch, or it will decode as GENERAL_ERROR.
     */
    public static StatusCode fromCode(int code) {
        switch (code) {
            case 0:
                return OK;
            case 1:
                return GENERAL_ERROR;
            case 2:
                return WRONG_PARAMETER;
            case 3:
                return NOT_STARTED;
            case 20:
                return WRONG_FILE_STATE;
            case 21:
                return FILE_NOT_FOUND;
            case 22:
                return FILE_INVALID;
            case 23:
                return FILE_CONVERSION_ERROR;
            case 30:
                return SDK_NOT_REGISTERED;
            case 31:
                return INTERFACE_NOT_REGISTERED;
            case 40:
                return LC_MESSAGE_TO_BACKEND_QUEUE_FULL;
            case 60:
                return INVALID_STORAGE_DATA;
            case 70:
                return DEVICE_STORAGE_FULL;
            default:
                return GENERAL_ERROR;
        }
    }

}
