/*
 * Implements Storage over files in one folder under the app's files directory. init builds the
 * root path and creates the folder, and it must run before the other calls. read and delete turn a
 * FileId into a file name by encoding its bytes with ByteCodec, while list returns the raw names
 * in the folder. Failures surface as StorageException.
 */
package storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cardstore.StoreException;
import push.bridge.ByteCodec;
import sdk.model.FileException;
import sdk.model.FileId;

public class FileStorage implements Storage {

    private String rootPath;

    private void ensureFolder(String path) throws StorageException {
        File folder = new File(path);

        if (!folder.exists()) {
            // mkdirs also creates missing parent folders. An existing directory is accepted as it
            // is, while an existing plain file with that name is an error.
            if (!folder.mkdirs()) {
                throw new StorageException("Error while creating folder on filesystem");
            }
        } else if (!folder.isDirectory()) {
            throw new StorageException("Folder name already taken by a file");
        }
    }

    private void deleteFile(String path, String name) throws StorageException {
        try {
            path = path + "/" + name;
            File file = new File(path);

            // Missing paths and directories are rejected before delete is tried, so each failure
            // gets its own message.
            if (!file.exists()) {
                throw new StorageException("File not found");
            } else if(file.isDirectory()) {
                throw new StorageException("File is a directory");
            }

            if (!file.delete()) {
                throw new StorageException("Unable to delete file on filesystem");
            }
        }
        catch (NullPointerException ex) {
            throw new StorageException(ex);
        }
    }

    private byte[] readFile(String path, String name) throws StorageException {
        path = path + "/" + name;

        byte[] data = null;
        FileInputStream is = null;

        try {
            is = new FileInputStream(path);
            // The buffer is sized by available() and filled by a single read, and Arrays.copyOf
            // trims it to the count actually read, so an empty file gives an empty array.
            int len = is.available();
            byte[] readData = new byte[len];

            readData = Arrays.copyOf(readData, is.read(readData, 0, len));

            data = readData;
        }
        catch (FileNotFoundException ex) {
            throw new StorageException("Unable to open file on filesystem", ex);
        }
        catch (IOException ex) {
            throw new StorageException("Unable to read file on filesystem", ex);
        }
        finally {
            // Closing in finally runs on both success and failure, and a close error is reported
            // as a StorageException.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    throw new StorageException("Unable to close file on filesystem", e);
                }
            }
        }
        return data;
    }

    private String[] listFolder(String path) throws StorageException {
        try {
            File folder = new File(path);

            if(!folder.isDirectory()) {
                // Thrown as a StoreException but caught below and wrapped, so callers only ever
                // see StorageException.
                throw new StoreException("Unable to inventory folder");
            }

            return folder.list();
        } catch (Exception ex) {
            throw new StorageException(ex);
        }
    }

    @Override
    public List<String> list() throws StorageException {
        String list[] = listFolder(rootPath);

        // File.list returns null on an I/O error, and that case is reported as an empty list.
        if(list == null)
            return new ArrayList<>(0);

        List<String> listArray = new ArrayList<>(list.length);

        for(String fileName : list) {
            listArray.add(fileName);
        }

        return listArray;
    }

    @Override
    public void delete(FileId id) throws StorageException {
        try {
            // A FileException from toBytes is wrapped, so the interface only throws
            // StorageException.
            String name = ByteCodec.encode(id.toBytes());
            deleteFile(rootPath, name);
        }
        catch (FileException ex) {
            throw new StorageException(ex);
        }
    }

    @Override
    public void init(String serverRoot, Context context) throws StorageException {
        // Example: serverRoot "cache" gives rootPath "<filesDir>/cache".
        rootPath = context.getFilesDir() + "/" + serverRoot;

        ensureFolder(rootPath);
    }

    @Override
    public byte[] read(FileId id) throws StorageException {
        try {
            String name = ByteCodec.encode(id.toBytes());
            return readFile(rootPath, name);
        }
        catch (FileException ex) {
            throw new StorageException(ex);
        }
    }
}
