/*
 * Store-layer exception subclassing app.cardstore.StoreException; each constructor passes its
 * message and cause straight through.
 */
package app.store;

public class StoreException extends app.cardstore.StoreException {
    public StoreException(String detailMessage) {
        super(detailMessage);
    }

    public StoreException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public StoreException(Throwable throwable) {
        super(throwable);
    }
}
