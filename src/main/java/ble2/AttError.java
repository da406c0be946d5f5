/*
 * Maps each attribute-protocol result to its numeric code, which getCode returns. Java's default
 * toString still gives the constant name, not the number.
 */
package ble2;

//specific BlueTooth errors definitions
public enum AttError {

/* generally defined  */
    AttErrorSuccess(0x00),
    AttErrorInvalidHandle(0x01),
    AttErrorReadNotPermitted(0x02),
    AttErrorWriteNotPermitted(0x03),
    AttErrorInvalidPdu(0x04),
    AttErrorInsufficientAuthentication(0x05),
    AttErrorRequestNotSupported(0x06),
    AttErrorInvalidOffset(0x07),
    AttErrorInsufficientAuthorization(0x08),
    AttErrorPrepareQueueFull(0x09),
    AttErrorAttributeNotFound(0x0a),
    AttErrorAttributeNotLong(0x0b),
    AttErrorInsufficientEncryptionKeySize(0x0c),
    AttErrorInvalidAttributeValueLength(0x0d),
    AttErrorUnlikelyError(0x0e),
    AttErrorInsufficientEncryption(0x0f),
    AttErrorUnsupportedGroupType(0x10),
    /**
     * Codes run without gaps from 0x00 through 0x11, so each code belongs to exactly one constant.
     */
    AttErrorInsufficientResources(0x11);

    private int code;

    private AttError(int code_) {
        this.code = code_;
    }

    public int getCode() {
        return code;
    }
}
