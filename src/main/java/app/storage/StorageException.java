package app.storage;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A storage failure, reported with the SdkStatus that describes it.
 */
public class StorageException extends BaseSdkException {

    public StorageException(SdkStatus status) {
        super(status);
    }

    public StorageException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
