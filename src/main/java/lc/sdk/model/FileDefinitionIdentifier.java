/*
 * Identifies a file definition by project id and definition name, reads and writes it as JSON
 * under the keys projectId and fileDefinitionName, and derives two string forms from it: a cached
 * SHA-256 hex key from getKey and a Base64 encoded id from toEncodedId. Equality and hashing use
 * only the two identifying fields and ignore the cached key.
 */
package lc.sdk.model;

import telmerex.sdk.core.SdkUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileDefinitionIdentifier {

    /**
     * Holds the getKey result once it is computed. The literal EMPTY marks it as not yet computed,
     * so getKey hashes on its first call and returns the stored string on later calls.
     */
    private String cachedKey = "EMPTY";
    private long projectId;
    private String fileDefinitionName;

    public FileDefinitionIdentifier(long projectId, String fileDefinitionName){
        this.projectId = projectId;
        this.fileDefinitionName = fileDefinitionName;
    }

    public static JSONObject toJson(FileDefinitionIdentifier identifier) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("projectId", identifier.getProjectId());
        result.put("fileDefinitionName", identifier.getFileDefinitionName());
        return result;
    }

    /**
     * getLong and getString throw JSONException when either key is missing, so a partial object
     * never produces an identifier.
     */
    public static FileDefinitionIdentifier fromJson(JSONObject identifier) throws JSONException {
        long projectId = identifier.getLong("projectId");
        String fileDefinitionName = identifier.getString("fileDefinitionName");
        return new FileDefinitionIdentifier(projectId, fileDefinitionName);
    }

    public String getFileDefinitionName() { return fileDefinitionName; }

    public long getProjectId() { return projectId; }

    /**
     * Hashes the projectId bytes from SdkUtils.longToBytes followed by the UTF-8 bytes of the
     * name, so the same pair always gives the same key.
     */
    public String getKey() {
        if (this.cachedKey.equals("EMPTY")) {
            byte[] idByte = SdkUtils.longToBytes(projectId);
            byte[] fdNameBytes = SdkUtils.toUtf8Bytes(fileDefinitionName);

            byte[] key = new byte[idByte.length + fdNameBytes.length];
            System.arraycopy(idByte, 0, key, 0, idByte.length);
            System.arraycopy(fdNameBytes, 0, key, idByte.length, fdNameBytes.length);

            byte[] sha256 = SdkUtils.sha256(key);
            this.cachedKey = SdkUtils.toHexString(sha256);
        }

        return this.cachedKey;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        FileDefinitionIdentifier that = (FileDefinitionIdentifier) other;

        if (this.projectId != that.projectId) return false;

        return this.fileDefinitionName != null ? this.fileDefinitionName.equals(that.fileDefinitionName) : that.fileDefinitionName == null;
    }

    /**
     * Builds a buffer of 4 project-id bytes followed by the name bytes and returns its Base64
     * form. For example, a 2-byte name gives a 6-byte buffer. Any failure is rethrown as a
     * JSONException that carries only the original message.
     */
    public String toEncodedId() throws JSONException {
        try {
            // 4-byte project id followed by the definition name bytes
            byte[] projectIdByte = SdkUtils.longToFourBytes(getProjectId());
            byte[] fileDefinitionNameByte =  SdkUtils.toUtf8Bytes(getFileDefinitionName());
            byte[] buffer = new byte[4 + fileDefinitionNameByte.length];

            System.arraycopy(projectIdByte,0,buffer,0,4);
            System.arraycopy(fileDefinitionNameByte, 0 ,buffer, 4 , fileDefinitionNameByte.length);

            return SdkUtils.encodeBase64(buffer);
        } catch (Exception ex) {
            throw new JSONException(ex.getMessage());
        }
    }

    public int hashCode() {
        int result = 433;
        // Folds the 64-bit id into an int by XOR-ing its high and low halves. For projectId 1 this
        // adds 1, giving 31 * 433 + 1 = 13424 before the name hash is mixed in.
        result = 31 * result + (int) (this.projectId ^ (this.projectId >>> 32));
        result = 31 * result + (this.fileDefinitionName != null ? this.fileDefinitionName.hashCode(): 0);
        return result;
    }
    public String toString() {
        return "SDK File Definition Identifier with project Id " + projectId + " and File Definition Name " + fileDefinitionName;

    }
}
