/*
 * Checked exception pairing a plugin error code with a message, thrown by ConnectionContext when a
 * queue or Tag 1 buffer overflows.
 */
package app.controller;

import sdk.plugin.PluginErrorCode;

/**
 * Exceptionclass for contextworkings
 */
public class ContextException extends Exception
{
    private PluginErrorCode code;

    public ContextException(PluginErrorCode code, String message)
    {
            super(message);
            this.code = code;
    }

    public PluginErrorCode getCode()
    {
        return code;
    }
}
