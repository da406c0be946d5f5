/*
 * Holds a file's info, its target plugin and its metadata items, and builds them from a JSON
 * object.
 */
package app.filesync.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import sdk.model.FileException;

public class FileRecord {
    private FileInfo fileInfo;
    private TargetPlugin targetPlugin;
    private List<MetadataItem> metadata;
    private boolean hasMetadata;

    /**
     * Defaults to an empty FileInfo, the PL1 plugin and an empty metadata list, so a new record
     * has no null fields.
     */
    public FileRecord() {
        this.fileInfo = new FileInfo();
        this.targetPlugin = TargetPlugin.PL1;
        this.metadata = new ArrayList<>();
        this.hasMetadata = false;
    }

    public static FileRecord fromJson(JSONObject obj) throws FileException, JSONException {
        FileRecord ret = new FileRecord();
        ret.setFileInfo(FileInfo.fromJson(obj.getJSONObject("fileInfo")));
        ret.setTargetPlugin(TargetPlugin.valueOf(obj.getString("targetPlugin")));
        // The flag becomes true only when the meta array holds at least one item; a missing
        // metadata key or an empty array leaves it false.
        ret.hasMetadata = false;
        if (obj.has("metadata")) {
            JSONObject inner = obj.getJSONObject("metadata");
            // Items sit in a meta array inside a metadata object, and that array is required once
            // metadata is present.
            JSONArray arr = inner.getJSONArray("meta");
            for (int i = 0; i < arr.length(); i++) {
                ret.hasMetadata = true;
                ret.getMetadata().add(MetadataItem.fromJson(arr.getJSONObject(i)));
            }
        }
        return ret;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public void setTargetPlugin(TargetPlugin targetPlugin) {
        this.targetPlugin = targetPlugin;
    }

    /**
     * Returns the live list, so items a caller adds change this record.
     */
    public List<MetadataItem> getMetadata() {
        return metadata;
    }

    public TargetPlugin getTargetPlugin() {
        return targetPlugin;
    }

    public boolean hasMetadataFlag() {
        return hasMetadata;
    }
}
