package host;

import app.database.DatabaseHelper;
import java.lang.reflect.Field;
import lc.sdk.model.SdkFile;
import org.json.JSONObject;

/** What the SDK core's storage tests share. */
public final class Stores {
    private Stores() {}

    /**
     * DatabaseHelper keeps one open database of each kind for the process; forgetting them is
     * what a restart of the app does.
     */
    public static void forgetOpenDatabases() throws Exception {
        for (String name : new String[] {"defaultInstance", "secondaryInstance", "cacheInstance"}) {
            Field field = DatabaseHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** A deployed file of project 1001 with the given (Base64) file id. */
    public static SdkFile sdkFile(String fileId) throws Exception {
        return SdkFile.fromJson(0, "", new JSONObject()
                .put("storageVersion", 1).put("fileStatus", "deployed").put("fileType", 1)
                .put("fileVersion", 1).put("RFU0", 0).put("RFU1", 0).put("RFU2", 0).put("RFU3", 0)
                .put("fileId", new JSONObject().put("projectId", 1001).put("fileId", fileId))
                .put("metadataVersion", 1).put("targetPlugin", "PL1")
                .put("missingSeData", false).put("fileValid", true));
    }
}
