package sdk.model;

/**
 * Base Exception for all Sdk related exceptions.
 */
public abstract class SdkBaseException extends Exception {

    /**
     * Current status
     */
    private SdkStatus status;

    /**
     * Construct exception with the given SdkStatus
     *
     * @param status the new status
     */
    public SdkBaseException(SdkStatus status) {
        // No message or cause is given to Exception, so getMessage returns null and the details
        // are only in the status.
        this.status = status;
    }

    /**
     * Obtain Status information
     *
     * @return SdkStatus information
     */
    public SdkStatus getStatus() {
        return status;
    }


    /**
     * Construct exception with the given SdkStatus and other Throwable
     *
     * @param status the new status
     * @param t      the cause
     */
    public SdkBaseException(SdkStatus status, Throwable t) {
        // Here getMessage becomes the cause's toString, or null if t is null.
        super(t);
        this.status = status;
    }
}
