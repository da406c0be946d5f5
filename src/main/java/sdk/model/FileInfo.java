package sdk.model;

/**
 * File model representing a file.
 */
public interface FileInfo {


    String getName();

    long getTimestamp();

    byte[] getPayload();

    byte[] getKey();

    byte[] getNonce();

    /**
     * Only the payload can be changed through this interface.
     */
    void setPayload(byte[] payload);
}
