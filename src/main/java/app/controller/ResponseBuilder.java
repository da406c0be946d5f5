package app.controller;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JSON responses for operations
 */
public class ResponseBuilder
{
    /**
     * Build a success response from the given method name
     *
     * @param method string name of the method that was called
     * @return
     * @throws OperationException
     */
    public static JSONObject buildSuccess(String method) throws OperationException
    {
        JSONObject response = new JSONObject();
        try
        {
            // A success status has an empty description and no info key, because buildStatus skips
            // empty info.
            JSONObject state = buildStatus(StatusCode.SUCCESS, "", "");

            response.put("operation", method)
                    .put("status", state);
        }
        catch (JSONException e)
        {
            // JSON failures are reported as GENERAL_ERROR so callers handle one exception type.
            throw new OperationException(StatusCode.GENERAL_ERROR,e.getLocalizedMessage());
        }

        return response;
    }

    /**
     * Error response that catches possible errors within itself and always returns a response object.
     * Truncates strings to 4000 characters if necessary.
     *
     * @param method name of method where it occurred
     * @param e Exception data
     * @return JSONOBject with error data
     */
    public static JSONObject buildError(String method, Exception e)
    {
        // This method never throws. If building the status fails, the object is returned as far as
        // it was filled, possibly empty.
        JSONObject response = new JSONObject();
        StatusCode code;
        String codeDes;
        String description;
        if (e instanceof  OperationException)
        {
            OperationException xrEx = (OperationException) e;
            code = xrEx.getCode();
            codeDes = xrEx.getCodeDescription();
            description = xrEx.getDescription();
        }
        else
        {
            code = StatusCode.GENERAL_ERROR;
            // For foreign exceptions the description is the exception message, which may be null.
            codeDes = OperationException.describeCode(code);
            description = e.getLocalizedMessage();
        }

        try
        {

            // Caps the text at 4000 characters; for example, 4500 characters become the first
            // 4000.
            if (codeDes.length() > 4000)
            {
                codeDes = String.copyValueOf(codeDes.toCharArray(), 0, 4000);
            }
            else
            {
                codeDes = String.copyValueOf(codeDes.toCharArray(), 0, codeDes.length());
            }

            // A null description is kept, and buildStatus then leaves out the info key.
            if (description != null)
            {
                if (description.length() > 4000)
                {
                    description = String.copyValueOf(description.toCharArray(), 0, 4000);
                }
                else
                {
                    description = String.copyValueOf(description.toCharArray(), 0, description.length());
                }
            }


            // The code description goes under "description" and the exception description under
            // "info".
            JSONObject state = buildStatus(code, codeDes, description);
            response.put("operation", method)
                    .put("status", state);
        }
        catch (Exception ex)
        {
            //do nothing
        }

        return response;
    }

    /**
     * Builds a status object
     *
     * @param code status code
     * @param description description
     * @param info infomation
     * @return JSON
     * @throws OperationException
     */
    private static JSONObject buildStatus(StatusCode code, String description, String info) throws OperationException
    {
        JSONObject response = new JSONObject();

        try {

            response.put("code", code.getCode());
            response.put("description", description);
            // Info is omitted when null or empty, so clients must treat the key as optional.
            if(info != null && info.length() > 0)
            {
                response.put("info", info);
            }
        }
        catch (JSONException e)
        {
            throw new OperationException(StatusCode.GENERAL_ERROR,e.getLocalizedMessage());
        }
        return response;
    }
}
