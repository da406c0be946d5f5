package app.storage;

/**
 * A step of the legacy wallet database's migration that failed, with the failure as its cause.
 */
public class MigrationException extends Exception {
    public MigrationException(Throwable cause) {
        super(cause);
    }
}
