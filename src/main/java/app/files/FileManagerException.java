/*
 * Checked exception for FileManager failures, carrying the SdkStatus held by the SDK base
 * exception.
 */
package app.files;

import telmerex.sdk.core.BaseSdkException;

import sdk.model.SdkStatus;

public class FileManagerException extends BaseSdkException {
    public FileManagerException(SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
