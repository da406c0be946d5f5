/*
 * Final internal-error subtype of the base SDK exception, carrying an SdkStatus and optionally a
 * cause.
 */
package sdk.model;

/**
 * Exception specifying internal issues
 */
public final class SdkErrorException extends SdkBaseException {
    public SdkErrorException(SdkStatus status) {
        super(status);
    }

    public SdkErrorException(SdkStatus status, Throwable t) {
        super(status, t);
    }

}
