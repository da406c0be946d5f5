/*
 * Pairs a ResultCode with optional error details; success means the code is ResultCode.OK,
 * whatever the details hold.
 */
package app.sdk;

import sdk.core.ErrorInfo;
import sdk.core.ResultCode;
import sdk.core.SdkStatus;

public final class SdkResult implements SdkStatus {
    private ResultCode status;
    private ErrorInfo details;

    public SdkResult(ResultCode status, ErrorInfo details) {
        this.status = status;
        this.details = details;
    }

    @Override
    public boolean isSuccess() {
        return this.status == ResultCode.OK;
    }

    @Override
    public ResultCode getResultCode() {
        return this.status;
    }

    @Override
    public ErrorInfo getErrorInfo() {
        return this.details;
    }

    @Override
    public String toString() {
        // The details print through their own toString, such as ErrorStatus's 'Type: ... Error:
        // ...' text, or as null when absent.
        return "TELMEREX Mobile SDK status, status: " + this.status + " " + this.details;
    }
}
