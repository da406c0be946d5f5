/*
 * Secure-storage subtype of app.storage.StorageException that passes an SdkStatus, and optionally
 * a cause, to its parent, whose getStatus it returns.
 */
package app.secure.storage;

import sdk.model.SdkStatus;

public class StorageException extends app.storage.StorageException {

    public StorageException(final SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }

    public StorageException(final SdkStatus status, final Throwable cause) {
        super(status, cause);
    }
}
