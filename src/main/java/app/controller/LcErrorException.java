/*
 * Checked exception carrying a plugin error code plus its own copy of the message, which
 * getMessage returns; the code-only constructor leaves the message empty.
 */
package app.controller;

import sdk.plugin.PluginErrorCode;

/**
 * Exception class for LC errors
 */
public class LcErrorException extends  Exception
{
    private PluginErrorCode code;
    private String message;

    public LcErrorException(PluginErrorCode code, String message)
    {
        super(message);
        this.code = code;
        this.message = message;
    }

    public String getMessage()
    {
        return message;
    }

    public PluginErrorCode getCode()
    {
        return code;
    }

    public LcErrorException(PluginErrorCode code)
    {
        super("");
        this.code = code;
        message = "";
    }
}
