package sdk.core;

/**
 * A file's sub-file as the public API reports it: its id, when it has one.
 */
public interface SubFileInfo {
    boolean hasFileId();

    byte[] getFileId();
}
