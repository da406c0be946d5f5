package app.controller;

import app.connection.ErrorCode;

/**
 * Exception class for LC errors
 */
public class LcErrorException extends  Exception
{
    private ErrorCode code;
    /**
     * The message is kept in its own field, and getMessage returns that field.
     */
    private String message;

    public LcErrorException(ErrorCode code, String message)
    {
        super(message);
        this.code = code;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public ErrorCode getCode()
    {
        return code;
    }

    /**
     * The message is empty in this form; only the code is carried.
     */
    public LcErrorException(ErrorCode code)
    {
        super("");
        this.code = code;
        message = "";
    }
}
