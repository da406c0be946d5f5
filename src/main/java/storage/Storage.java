/*
 * File storage under a server root: init first, then list, delete and read by FileId.
 */
package storage;

import android.content.Context;

import java.util.List;

import sdk.model.FileId;

public interface Storage {

    List<String> list() throws StorageException;

    void delete(FileId id) throws StorageException;

    void init(String serverRoot, Context context) throws StorageException;

    byte[] read(FileId id) throws StorageException;
}
