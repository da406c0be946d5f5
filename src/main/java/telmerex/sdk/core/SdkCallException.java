package telmerex.sdk.core;

import sdk.model.SdkStatus;

/**
 * Thrown by SdkCore methods that declare it; adds no state beyond BaseSdkException.
 */
public class SdkCallException extends BaseSdkException {
    public SdkCallException(SdkStatus status, String message) {
        super(status);
    }

    public SdkCallException(SdkStatus sdkStatus, String args, Throwable cause) {
        super(sdkStatus, cause);
    }
    

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
