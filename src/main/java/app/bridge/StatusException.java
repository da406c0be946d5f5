/*
 * Exception carrying a status byte, with an optional error code and payload. errorCode stays -1
 * unless the three-argument constructor supplies one. The payload is cloned on entry and on every
 * read, so the stored array is never shared with callers.
 */
package app.bridge;

public class StatusException extends Exception {
    private byte status;
    private byte[] data;
    private byte errorCode = -1;

    public StatusException(byte status) {
        this.status = status;
        this.data = new byte[0];
    }

    public byte getErrorCode() {
        return errorCode;
    }

    public byte[] getData() {
        return data.clone();
    }

    public byte getStatus() {
        return status;
    }

    public StatusException(byte errorCode, byte status, byte[] data) {
        this.errorCode = errorCode;
        this.status = status;
        this.data = data.clone();
    }

    public StatusException(byte status, Throwable cause) {
        super(cause);
        this.status = status;
        this.data = new byte[0];
    }

}
