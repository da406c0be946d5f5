/*
 * Numeric codes written to a response status "code" field: 0 is success, 1 to 4 request errors,
 * 100 to 104 secure-file errors.
 */
package app.controller;

/*
Status codes for operation responses.
 */

public enum StatusCode
{
    SUCCESS(0), GENERAL_ERROR(1), UNKNOWN_OPERATION(2), WRONG_API_VERSION(3), INVALID_PARAMETER(4),
    //special secure file errors
    FILE_NOT_FOUND(100), FILE_LOCKED_FOR_WRITING(101), FILE_SAVE_ERROR(102), FILE_WRONG_PRECONDITION(103),
    INVALID_MAIN_OR_SUBFILE_USAGE(104);

    private int code;
    StatusCode(int code) {
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
