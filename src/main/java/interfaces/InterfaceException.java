package interfaces;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A failure of the SDK's RF interfaces, with the status that says why.
 */
public class InterfaceException extends BaseSdkException {
    public InterfaceException(SdkStatus status) {
        super(status);
    }

    public InterfaceException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
