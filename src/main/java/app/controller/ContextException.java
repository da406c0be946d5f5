package app.controller;

import app.connection.ErrorCode;

/**
 * Exceptionclass for contextworkings
 */
public class ContextException extends Exception
{
    /**
     * Carries the connection error code alongside the message text.
     */
    private ErrorCode code;

    public ContextException(ErrorCode code, String message)
    {
            super(message);
            this.code = code;
    }

    public ErrorCode getCode()
    {
        return code;
    }
}
