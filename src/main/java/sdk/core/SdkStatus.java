package sdk.core;

public interface SdkStatus {
    /**
     * @return {@code true} if operation that returned this status was successful, {@code false} otherwise.
     */
    boolean isSuccess();

    /**
     * @return result code, OK if success, error code otherwise
     */
    public ResultCode getResultCode();

    public ErrorInfo getErrorInfo();
}
