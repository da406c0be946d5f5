/*
 * Holds one file's sync description (its id, definition id, state, metadata version and
 * missingSeData flag) and maps it to and from JSON. fromJson and toJson use the same key names,
 * with the state kept under fileStateSdk.
 */
package app.filesync.model;

import org.json.JSONException;
import org.json.JSONObject;
import sdk.model.FileException;
import sdk.model.FileId;

public class FileInfo {
    private FileId fileName;
    private FileDefinitionId fileDefinitionIdentifier;
    private FileState fileState;
    private long metadataVersion;
    private boolean missingSeData = false;

    /**
     * fileName and fileDefinitionIdentifier are optional and stay null when absent, and
     * missingSeData defaults to false; fileStateSdk and metadataVersion are required.
     */
    public static FileInfo fromJson(JSONObject obj) throws FileException, JSONException {
        FileInfo ret = new FileInfo();
        if (obj.has("fileName"))
            ret.setFileName(FileId.fromJson(obj.getJSONObject("fileName")));
        if (obj.has("fileDefinitionIdentifier"))
            ret.setFileDefinitionIdentifier(FileDefinitionId.fromJson(obj.getJSONObject("fileDefinitionIdentifier")));
        // valueOf needs the exact constant name and throws IllegalArgumentException, not
        // JSONException, for an unknown state.
        ret.setFileState(FileState.valueOf(obj.getString("fileStateSdk")));
        // Read as an int and widened into the long field.
        ret.setMetadataVersion(obj.getInt("metadataVersion"));
        if (obj.has("missingSeData"))
            ret.setMissingSeData(obj.getBoolean("missingSeData"));
        return ret;
    }

    /**
     * Null ids are left out, but fileState must be set because getValue is called on it;
     * missingSeData is always written.
     */
    public static JSONObject toJson(FileInfo in) throws FileException, JSONException {
        JSONObject ret = new JSONObject();
        if (in.getFileName() != null) {
            ret.put("fileName", FileId.toJson(in.getFileName()));
        }
        if (in.getFileDefinitionIdentifier() != null) {
            ret.put("fileDefinitionIdentifier", FileDefinitionId.toJson(in.getFileDefinitionIdentifier()));
        }
        // For every FileState, getValue returns the constant's own name, which is what fromJson's
        // valueOf expects.
        ret.put("fileStateSdk", in.getFileState().getValue());
        ret.put("metadataVersion", in.getMetadataVersion());
        ret.put("missingSeData", in.isMissingSeData());
        return ret;
    }

    public FileDefinitionId getFileDefinitionIdentifier() {
        return fileDefinitionIdentifier;
    }

    public void setMetadataVersion(long metadataVersion) {
        this.metadataVersion = metadataVersion;
    }

    public void setFileDefinitionIdentifier(FileDefinitionId fileDefinitionIdentifier) {
        this.fileDefinitionIdentifier = fileDefinitionIdentifier;
    }

    public void setFileState(FileState fileState) {
        this.fileState = fileState;
    }

    public void setFileName(FileId fileName) {
        this.fileName = fileName;
    }

    public void setMissingSeData(boolean missingSeData) {
        this.missingSeData = missingSeData;
    }

    public FileState getFileState() {
        return fileState;
    }

    public FileId getFileName() {
        return fileName;
    }

    public long getMetadataVersion() {
        return metadataVersion;
    }

    public boolean isMissingSeData() {
        return missingSeData;
    }
}
