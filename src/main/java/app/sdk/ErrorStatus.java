/*
 * Holds the category, the raw integer code and the description that ErrorMapper.fromResult
 * assembles, and exposes them through ErrorInfo.
 */
package app.sdk;

import sdk.core.ErrorInfo;

public class ErrorStatus implements ErrorInfo {
    private ErrorCategory errorType;
    private int errorCode;
    private String description;

    public ErrorStatus(ErrorCategory category, int code, String desc) {
        this.errorType = category;
        this.errorCode = code;
        this.description = desc;
    }

    @Override
    public String getMessage() {
        return this.description;
    }

    public ErrorCode getErrorCode() {
        // The raw code is decoded only for SDK_ERROR; other categories carry codes such as HTTP
        // statuses, which report GENERAL_ERROR here.
        return this.errorType == ErrorCategory.SDK_ERROR ? ErrorCode.fromCode(this.errorCode) : ErrorCode.GENERAL_ERROR;
    }

    @Override
    public String toString() {
        String errorDescription = this.description == null ? "None" : this.description;
        // For example, an HTTP error 404 with no description prints 'Type: HTTP_ERROR Error: 404
        // Description: None'.
        String errorCodeString = this.errorType == ErrorCategory.SDK_ERROR ? this.getErrorCode().toString() : Integer.toString(this.errorCode);
        return "Type: " + this.errorType + " Error: " + errorCodeString + " Description: " + errorDescription;
    }
}
