package app.controller;

import push.bridge.ByteCodec;

/*
Exception carrying a status code and a description of an operation error.
*/
public class OperationException extends Exception
{
    private StatusCode code;
    private String description;

    public OperationException(StatusCode code, String description)
    {
        // The message and the description are the same text here. The byte-array constructor
        // differs.
        super(description);
        this.code = code;
        this.description = description;
    }

    /**
     * Translates a statuscode into a string
     *
     * @return description of statuscode
     */
    public static String describeCode(StatusCode code)
    {
        String description;

        // GENERAL_ERROR and any code without its own case map to "General Error".
        switch (code)
        {
            case SUCCESS:
                description = "Success";
                break;
            case UNKNOWN_OPERATION:
                description = "Unknown Operation";
                break;
            case WRONG_API_VERSION:
                description = "Wrong API version";
                break;
            case INVALID_PARAMETER:
                description = "Invalid Parameter";
                break;
            case FILE_NOT_FOUND:
                description = "File not found";
                break;
            case FILE_LOCKED_FOR_WRITING:
                description = "File locked for writing";
                break;
            case FILE_SAVE_ERROR:
                description = "Error while saving file data";
                break;
            case FILE_WRONG_PRECONDITION:
                description = "Wrong Precondition";
                break;
            case INVALID_MAIN_OR_SUBFILE_USAGE:
                description = "Invalid main- or subfile usage";
                break;
            case GENERAL_ERROR:
            default:
                description = "General Error";
                break;
        }
        return  description;
    }

    /**
     * Gets the description for controller exceptions
     *
     * @return String description of exception
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Gets the status code
     *
     * @return Enum status code
     */
    public StatusCode getCode()
    {
        return code;
    }

    /**
     * Gets description of the code
     *
     * @return string description
     */
    public String getCodeDescription()
    {
        return describeCode(code);
    }

    /**
     * Creates an exception out of byte data
     *
     * @param data byte exception data
     */
    public OperationException(StatusCode code, byte[] data)
    {
        // getMessage returns an empty string for exceptions built from bytes. The decoded text is
        // available only through getDescription.
        super("");
        String description;
        try
        {
            description = ByteCodec.decode(data);
        }
        catch (Exception e)
        {
            // If decoding fails, the supplied code is replaced by GENERAL_ERROR and the decoder's
            // error message becomes the description.
            code = StatusCode.GENERAL_ERROR;
            description = e.getLocalizedMessage();
        }

        this.code = code;
        this.description = description;
    }
}
