/*
 * Validates a JSON request and routes it to one of four file commands, always returning a JSON
 * object rather than throwing. The LC context is marked as having a pending answer for the call
 * and cleared on both paths. Checks run in order: apiVersion, caller, then operation; any failure
 * or command exception becomes an error response from ResponseBuilder.buildError.
 */
package app.controller;

import app.connection.ConnectionType;
import filecommands.DeleteCommand;
import filecommands.DeployCommand;
import filecommands.ReadCommand;
import filecommands.WriteCommand;
import org.json.JSONObject;
import securefile.ReaderDriver;

/**
 * Dispatches JSON operation requests to the file command handlers.
 */
public class OperationDispatcher
{
    private ReaderDriver storage;
    private ContextManager contexts;


    public OperationDispatcher(ReaderDriver storage, ContextManager contexts)
    {
        this.storage = storage;
        this.contexts = contexts;
    }

    /**
     * Distributes the input json array to the appropriate handler
     *
     * @param request JSONObject request to dispatch
     * @return a JSONObject as result of the operation
     */
    public JSONObject dispatch(JSONObject request)
    {
        JSONObject result;
        String operation = "Unknown Operation";
        // Null once all three context slots hold other connection types.
        ConnectionContext lcContext = this.contexts.getContext(ConnectionType.LC);

        try
        {
            if (lcContext == null)
            {
                throw new OperationException(StatusCode.GENERAL_ERROR, "No context found");
            }

            // While set, ContextManager.isCompatible makes contexts sharing this one's tickets
            // wait.
            lcContext.setPendingAnswer(true);
            operation = request.optString("operation", "EMPTY");
            String caller = request.optString("caller");

            // Long.MAX_VALUE marks a missing or non-numeric apiVersion; that, or any value but 3,
            // gives WRONG_API_VERSION described by the decoded config bytes.
            long apiVersion = request.optLong("apiVersion", Long.MAX_VALUE);

            //not existing
            if (apiVersion == Long.MAX_VALUE)
            {
                throw new OperationException(StatusCode.WRONG_API_VERSION, contexts.getConfig());
            }
            else if (apiVersion != 3L)
            {
                throw new OperationException(StatusCode.WRONG_API_VERSION, contexts.getConfig());
            }
            else if (caller == null || !caller.equals(CallerType.LC.name()))
            {
                throw new OperationException(StatusCode.INVALID_PARAMETER, "Invalid Caller");
            }
            else if (operation == null || operation.equals("EMPTY"))
            {
                // the error response reports a missing operation as "LC_UNKNOWN"
                operation = "LC_UNKNOWN";
                throw new OperationException(StatusCode.INVALID_PARAMETER, "Invalid Operation");
            }

            // For example "LC_READ_2" goes to ReadCommand.read; an unlisted name throws
            // UNKNOWN_OPERATION carrying that name.
            switch (operation)
            {
                case "LC_DEPLOY_2":
                {
                    result = DeployCommand.deploy(request, this.storage, this.contexts, lcContext);
                    break;
                }

                case "LC_WRITE":
                {
                    result = WriteCommand.write(request, this.storage, this.contexts, lcContext);
                    break;
                }

                case "LC_READ_2":
                {
                    result = ReadCommand.read(request, this.storage, this.contexts, lcContext);
                    break;
                }

                case "LC_DELETE_2":
                {
                    result = DeleteCommand.delete(request, this.storage, this.contexts, lcContext);
                    break;
                }

                default:
                {
                    throw new OperationException(StatusCode.UNKNOWN_OPERATION, operation);
                }
            }
            lcContext.setPendingAnswer(false);
        }
        catch (Exception e)
        {
            if (lcContext != null)
            {
                lcContext.setPendingAnswer(false);
            }
            // If the context was missing, the response names "Unknown Operation".
            result = ResponseBuilder.buildError(operation, e);
        }

        return result;
    }
}
