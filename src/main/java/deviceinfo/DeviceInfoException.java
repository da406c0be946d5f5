package deviceinfo;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A failure of the device info kept for the backend, with the status that says why.
 */
public class DeviceInfoException extends BaseSdkException {
    public DeviceInfoException(SdkStatus status) {
        super(status);
    }

    public DeviceInfoException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
