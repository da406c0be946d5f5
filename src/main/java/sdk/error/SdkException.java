package sdk.error;

import sdk.core.SdkStatus;

public class SdkException extends Exception {

    private SdkStatus status;

    /**
     * Construct Exception with given status information
     *
     * @param status status information
     */
    public SdkException(SdkStatus status) {
        // The message is built once from the status' string form; a null status prints as "null".
        super("ACME Mobile Sdk Exception: " + status);
        this.status = status;
    }

    /**
     * Obtain SdkStatus information
     *
     * @return SdkStatus
     */
    public SdkStatus getStatus() {
        return this.status;
    }
}
