package backend;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A failure of the backend, with the status that says why.
 */
public class BackendException extends BaseSdkException {
    public BackendException(SdkStatus status) {
        super(status);
    }

    public BackendException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
