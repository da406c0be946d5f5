/*
 * Identifies a file definition by project id and name, and converts it to and from a JSON object
 * with the keys projectId and fileDefinitionName.
 */
package app.filesync.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FileDefinitionId {
    private long projectId;
    private String fileDefinitionName;

    public FileDefinitionId(long projectId, String fileDefinitionName) {
        setProjectId(projectId);
        setFileDefinitionName(fileDefinitionName);
    }

    /**
     * Both keys are required; a missing or wrongly typed key makes org.json throw JSONException.
     */
    public static FileDefinitionId fromJson(JSONObject obj) throws JSONException {
        long projectId = obj.getLong("projectId");
        String fileDefinitionName = obj.getString("fileDefinitionName");
        return new FileDefinitionId(projectId, fileDefinitionName);
    }

    /**
     * Writes both keys, so fromJson can read the output back.
     */
    public static JSONObject toJson(FileDefinitionId in) throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("projectId", in.getProjectId());
        ret.put("fileDefinitionName", in.getFileDefinitionName());
        return ret;
    }

    public String getFileDefinitionName() {
        return fileDefinitionName;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    public void setFileDefinitionName(String fileDefinitionName) {
        this.fileDefinitionName = fileDefinitionName;
    }

    public long getProjectId() {
        return projectId;
    }

}
