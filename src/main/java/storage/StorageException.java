/*
 * Storage-layer exception extending StoreException, so StoreException handlers also catch it; it
 * takes a message, a cause, or both.
 */
package storage;

import app.cardstore.StoreException;

public class StorageException extends StoreException {

    public StorageException(String detailMessage) {
        super(detailMessage);
    }

    public StorageException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StorageException(Throwable throwable) {
        super(throwable);
    }
}
