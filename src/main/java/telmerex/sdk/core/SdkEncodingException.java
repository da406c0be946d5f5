/*
 * Thrown by the SdkUtils encoding helpers. It extends SdkBaseException directly, so catching
 * BaseSdkException does not catch it.
 */
package telmerex.sdk.core;

import sdk.model.SdkBaseException;
import sdk.model.SdkStatus;

public class SdkEncodingException extends SdkBaseException {

    public SdkEncodingException(SdkStatus status) {
        super(status);
    }

    public SdkEncodingException(SdkStatus sdkStatus, Throwable cause) {
        super(sdkStatus, cause);
    }
    

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
