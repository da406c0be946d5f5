/*
 * Declares registering a FileRecord and listing entries as FileInfo objects; both operations may
 * throw SdkErrorException.
 */
package rpc;

import app.filesync.model.FileInfo;
import app.filesync.model.FileRecord;

import java.util.List;

import sdk.model.SdkErrorException;

public interface DeviceRegistry {
    public void register(FileRecord rec) throws SdkErrorException;

    public List<FileInfo> getDevices() throws SdkErrorException;
}
