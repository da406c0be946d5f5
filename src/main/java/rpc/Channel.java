/*
 * Declares open, close and read operations on a channel; read returns a JSONArray, and each
 * operation may throw SdkErrorException.
 */
package rpc;

import org.json.JSONArray;

import sdk.model.SdkErrorException;

public interface Channel {
    public void open() throws SdkErrorException;

    public void close() throws SdkErrorException;

    public JSONArray read() throws SdkErrorException;

}
