/*
 * Exception type for HCE failures, built from either a cause or a plain message.
 */
package hce.host;

import app.nfc.hce.CoreException;

/**
 * Exception related to HCE operation
 */
public class HceException extends CoreException {

    public HceException(Throwable t) {
        super(t);
    }

    public HceException(String message) {
        super(message);
    }
}
