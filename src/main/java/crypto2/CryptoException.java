/*
 * Checked exception for the crypto code, created from a message, a cause, or both, and passed
 * unchanged to Exception.
 */
package crypto2;

/**
 * Crypto exception definition to sdk.
 *
 */




public final class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
