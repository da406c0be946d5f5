package sdk.core;

public interface FileInfo {
    boolean isActive();

    boolean isRequested();

    String getFileId();

    /**
     * @return returns file status
     */
    FileStatus getStatus();

    String getFileName();

    /**
     * @param resourceName resource name
     * @return resource file name
     */
    String resolve(String resourceName);

    long getTimestamp();

    String getDescription();

    byte[] getHash();
}
