/*
 * Maps one JSONArray to another and may fail with SdkErrorException.
 */
package rpc;

import org.json.JSONArray;

import sdk.model.SdkErrorException;

public interface JsonHandler {
    JSONArray handle(JSONArray data) throws SdkErrorException;
}
