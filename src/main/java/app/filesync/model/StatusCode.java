/*
 * Numeric result codes, converted from an int by fromCode and back to an int by getCode.
 */
package app.filesync.model;

public enum StatusCode {
    OK(0),
    GENERAL_ERROR(1),
    INVALID_BACKEND_PARAMETERS(10),
    UNKNOWN_OPERATION(20),
    INVALID_RESPONSE(21),
    HTTP_NETWORK_PROBLEM(30),
    HTTP_TIMEOUT(31),
    HTTP_SSL_PROBLEM(32),
    HTTP_SSL_PINNING(33);

    private int code;

    StatusCode(int code) {this.code = code;}

    /**
     * The default label shares GENERAL_ERROR's case, so any unlisted code maps to GENERAL_ERROR:
     * fromCode(99) returns GENERAL_ERROR, and its getCode then gives 1, not 99.
     */
    public static StatusCode fromCode(int code) {
        switch(code) {
            default:
            case 1: return GENERAL_ERROR;
            case 0: return OK;
            case 10: return INVALID_BACKEND_PARAMETERS;
            case 20: return UNKNOWN_OPERATION;
            case 21: return INVALID_RESPONSE;
            case 30: return HTTP_NETWORK_PROBLEM;
            case 31: return HTTP_TIMEOUT;
            case 32: return HTTP_SSL_PROBLEM;
            case 33: return HTTP_SSL_PINNING;
        }
    }

    public int getCode() {
        return code;
    }

}
