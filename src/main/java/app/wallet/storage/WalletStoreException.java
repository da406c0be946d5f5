package app.wallet.storage;

public class WalletStoreException extends Exception {

    public WalletStoreException(Throwable cause) {
        super(cause);
    }

    public WalletStoreException(String message) {
        super(message);
    }
}
