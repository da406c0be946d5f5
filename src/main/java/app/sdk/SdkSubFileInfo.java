/*
 * Holds a sub-file's project id and an optional byte file id, both filled by
 * FileConverter.toSubFileInfo; toString adds the hex id only when one is present.
 */
package app.sdk;

import telmerex.sdk.core.SdkUtils;
import sdk.core.SubFileInfo;

public final class SdkSubFileInfo implements SubFileInfo {
    private long projectId;
    private byte[] fileId = null;

    public SdkSubFileInfo() {
    }

    public boolean hasFileId() {
        return this.fileId != null;
    }

    public byte[] getFileId() {
        if (!this.hasFileId()) {
            // With no id set, callers get a new empty array rather than null.
            return new byte[0];
        } else {
            // Cloning keeps the stored array from being changed through the returned copy.
            byte[] result = (byte[])this.fileId.clone();
            return result;
        }
    }

    void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    void setFileId(byte[] fileId) {
        this.fileId = fileId;
    }

    @Override
    public String toString() {
        String str = "TELMEREX neon sub file with project id: " + this.projectId;
        str = str + (this.hasFileId() ? " file id: " + SdkUtils.toHexString(this.getFileId()) : "");
        return str;
    }
}
