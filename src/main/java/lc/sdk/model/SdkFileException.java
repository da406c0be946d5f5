/*
 * SDK exception that carries an SdkStatus, which callers read back through getStatus.
 */
package lc.sdk.model;

import telmerex.sdk.core.BaseSdkException;
import sdk.model.SdkStatus;

public class SdkFileException extends BaseSdkException {
    public SdkFileException(SdkStatus status) {
        super(status);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
