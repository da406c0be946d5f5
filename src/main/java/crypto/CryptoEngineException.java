package crypto;

public class CryptoEngineException extends Exception {
    public CryptoEngineException(Throwable cause) {
        super(cause);
    }
}
