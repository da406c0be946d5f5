/*
 * Two file key formats, plain and ENCRYPTED_MACED_FILE_KEYS, numbered zero and one.
 */
package sdk.core;

public enum FileKeyFormat {
    PLAIN(0),
    ENCRYPTED_MACED_FILE_KEYS(1);

    private FileKeyFormat(int index) {
    }
}
