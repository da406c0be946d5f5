package lcmessage;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A failure of the LC messages kept for readers, with the status that says why.
 */
public class LcMessageException extends BaseSdkException {
    public LcMessageException(SdkStatus status) {
        super(status);
    }

    public LcMessageException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
