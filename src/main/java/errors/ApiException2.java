package errors;

import sdk.model.SdkBaseException;
import sdk.model.SdkStatus;

/**
 * A failed backend call, with the status that tells why.
 */
public class ApiException2 extends SdkBaseException {
    public ApiException2(SdkStatus status) {
        super(status);
    }

    public ApiException2(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
