package telmerex.sdk.core;

import sdk.model.SdkStatus;

/**
 * Thrown by SdkCore methods that declare it; adds only the caller's message beyond
 * BaseSdkException.
 */
public class SdkCallException extends BaseSdkException {
    private String message;

    public SdkCallException(SdkStatus status, String message) {
        super(status);
        this.message = message;
    }

    public SdkCallException(SdkStatus sdkStatus, String args, Throwable cause) {
        super(sdkStatus, cause);
        this.message = args;
    }
    

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }

    @Override
    public String getMessage() {
        return message != null ? message : super.getMessage();
    }
}
