/*
 * Identifies a file by a project id plus an array of id bytes, and derives three representations
 * from that pair. The id bytes are cloned on the way in and on the way out, so callers never share
 * the stored array. JSON round trips go through toJson and fromJson, which use a projectId number
 * and a base64 fileId string. getName hashes the pair into a hex string when first asked and
 * caches it in name, using the literal EMPTY as the not-yet-computed marker that each setter
 * restores. computeKey packs four project bytes and twelve id bytes into a base64 key.
 */
package lc.sdk.model;

import java.util.Arrays;

import telmerex.sdk.core.SdkEncodingException;
import telmerex.sdk.core.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileName {
    private long projectId;
    private byte[] fileId;
    private String name;

    public FileName(long projectId, byte[] fileId) {
        // Fields get defaults before the setters run; fileId must be non-null because setFileId
        // clones it.
        this.fileId = new byte[]{};
        this.name = "EMPTY";
        this.setProjectId(projectId);
        this.setFileId(fileId);
    }

    public static JSONObject toJson(FileName fileName) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("projectId", fileName.projectId);
        try {
            json.put("fileId", SdkUtils.encodeBase64(fileName.fileId));
            return json;
        } catch (SdkEncodingException e) {
            // Encoding failures surface as JSONException carrying the SDK status text, so callers
            // handle a single exception type.
            throw new JSONException(e.getStatus().toString());
        }
    }

    public static FileName fromJson(JSONObject json) throws JSONException {
        try {
            long projectId = json.getLong("projectId");
            // A missing or mistyped key makes org.json throw JSONException here.
            byte[] fileId = SdkUtils.decodeBase64(json.getString("fileId"));
            return new FileName(projectId, fileId);
        } catch (SdkEncodingException e) {
            throw new JSONException(e.getStatus().toString());
        }
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
        this.name = "EMPTY";
    }

    public void setFileId(byte[] fileId) {
        this.fileId = fileId.clone();
        this.name = "EMPTY";
    }

    public byte[] getFileId() {
        return this.fileId.clone();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else {
            if (null != obj) {
                Class clazz = obj.getClass();
                if (FileName.class == clazz) {
                    boolean equal = true;
                    if (obj == this) {
                        return true;
                    } else {
                        FileName rhs = (FileName)obj;
                        if (this.projectId == rhs.projectId) {
                            if (!Arrays.equals(this.fileId, rhs.fileId)) {
                                equal = false;
                            }

                            return equal;
                        } else {
                            return false;
                        }
                    }
                }
            }

            return false;
        }
    }

    public long getProjectId() {
        return this.projectId;
    }

    public String getName() {
        // Recomputed only while name holds the EMPTY marker; the hash is SHA-256 over the project
        // id bytes from longToBytes followed by the file id bytes.
        if (this.name.equals("EMPTY")) {
            byte[] lcId = SdkUtils.longToBytes(this.projectId);
            byte[] idBytes = (byte[])this.fileId.clone();
            byte[] concat = new byte[lcId.length + this.fileId.length];
            System.arraycopy(lcId, 0, concat, 0, lcId.length);
            System.arraycopy(idBytes, 0, concat, lcId.length, idBytes.length);
            byte[] hash = SdkUtils.sha256(concat);
            this.name = SdkUtils.toHexString(hash);
        }

        return this.name;
    }

    public String computeKey() throws JSONException {
        try {
            byte[] lcId = SdkUtils.longToFourBytes(this.getProjectId());
            byte[] fileId = this.getFileId();
            // Key layout is bytes 0-3 from the project id and bytes 4-15 from the first twelve id
            // bytes; an id shorter than twelve bytes throws, and that exception is rewrapped as
            // JSONException.
            byte[] lcFileId = new byte[16];
            System.arraycopy(lcId, 0, lcFileId, 0, 4);
            System.arraycopy(fileId, 0, lcFileId, 4, 12);
            return SdkUtils.encodeBase64(lcFileId);
        } catch (Exception e) {
            throw new JSONException(e.getMessage());
        }
    }

    public int hashCode() {
        int result = null != this.fileId ? Arrays.hashCode(this.fileId) : 0;
        result = 18500 + result;
        result = 500 + result;
        // Equivalent to result*38 + projectId hash; for an empty fileId (Arrays.hashCode gives 1)
        // and projectId 0 this gives 19001*38 = 722038.
        result = result + (result * 37 + Long.valueOf(this.projectId).hashCode());
        return result;
    }

    public String toString() {
        return "SDK FileName with project Id " + this.projectId + " and File ID " + SdkUtils.toHexString(this.fileId);
    }
}
