/*
 * An exception that carries an SdkStatus into its superclass; getStatus is overridden only to
 * return the superclass's value unchanged.
 */
package telmerex.sdk.core;

import sdk.model.SdkBaseException;
import sdk.model.SdkStatus;

public class BaseSdkException extends SdkBaseException {
    public BaseSdkException(SdkStatus status) {
        super(status);
    }

    public BaseSdkException(SdkStatus sdkStatus, Throwable cause) {
        super(sdkStatus, cause);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
