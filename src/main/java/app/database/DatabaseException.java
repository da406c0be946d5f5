/*
 * Carries an SdkStatus as the exception thrown by record store operations, and getStatus returns
 * that status unchanged.
 */
package app.database;

import telmerex.sdk.core.BaseSdkException;

import sdk.model.SdkStatus;

public class DatabaseException extends BaseSdkException {
    public DatabaseException(SdkStatus sdkStatus) {
        super(sdkStatus);
    }

    @Override
    public SdkStatus getStatus() {
        return super.getStatus();
    }
}
