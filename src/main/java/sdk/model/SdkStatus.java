package sdk.model;

/**
 * Status class with specifying the current status of the Sdk Library
 */
public final class SdkStatus {

    /**
     * Current Status code
     */
    private StatusCode code;

    /**
     * Specific reason why the code is what it is
     */
    private SdkReason reason;

    /**
     * Initialize object with a new status. Status is OK with code 0 reason
     */
    public SdkStatus() {
        code = StatusCode.OK;
        // The default reason is code 0 with description "OK".
        reason = new SdkReason();
    }


    public StatusCode getCode() {
        return code;
    }

    public SdkReason getReason() {
        return reason;
    }

    /**
     * Only the code decides the result. The reason is ignored.
     */
    public boolean isOk() {
        return code == StatusCode.OK;
    }

    @Override
    public String toString() {
        return "Sdk Status (code: " + code + ", reason: " + reason + ")";
    }

    /**
     * Sdk StatusCode
     */
    public enum StatusCode {

        OK(0x00), // Successful
        GENERAL_ERROR(0x01),
        CORE_ERROR(0x14),
        BACKEND_ERROR(0x1E),
        BACKEND_REMOTE_ERROR(0x1F),
        BACKEND_HTTP_ERROR(0x20),
        PLUGIN_ERROR(0x3C);

        StatusCode(int code) {

        }

    }

    /**
     * Construct Object specifying the provided SdkStatus information
     *
     * @param code   status code
     * @param reason status reason
     */
    public SdkStatus(StatusCode code, SdkReason reason) {
        // Neither argument is checked. A null code makes isOk false, and toString prints "null".
        this.code = code;
        this.reason = reason;
    }
}
