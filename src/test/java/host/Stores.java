package host;

import android.content.Context;
import app.jalderex.JaldeRexManager;
import app.store.StoreHelper;
import app.database.DatabaseHelper;
import app.database.SqliteRecordStore;
import app.storage.ConfigEntry;
import com.idconnect.params.WalletApplication;
import com.idconnect.params.WalletMetadata;
import crypto2.AesCipher;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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

    /**
     * What a new start of the app forgets: the SDK's facade, the reader plugin's and the SDK
     * core's open databases.
     */
    public static void restartApp() throws Exception {
        Field instance = JaldeRexManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (Field field : StoreHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == StoreHelper.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        forgetOpenDatabases();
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

    private static byte[] serialized(Object value) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        return bytes.toByteArray();
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    /** A deployed application of the older wallet app: definition#customer app#project. */
    public static WalletApplication walletApplication(String walletAppId, int qualifier, String name) throws Exception {
        WalletMetadata metadata = new WalletMetadata();
        set(metadata, "name", name);
        set(metadata, "description", name);
        WalletApplication application = new WalletApplication();
        set(application, "walletAppId", walletAppId);
        set(application, "qualifier", qualifier);
        set(application, "appStatus", WalletApplication.AppStatus.DEPLOYED);
        set(application, "metadataVersion", "1");
        set(application, "metadata", metadata);
        return application;
    }

    /**
     * The older wallet app's database (helix.db), encrypted as it kept it: registered, with its
     * device id, RSSI, instance id (none if null) and applications, not converted yet.
     */
    public static void legacyWallet(Context context, String instanceId, WalletApplication... applications) throws Exception {
        SqliteRecordStore db = new SqliteRecordStore(new Object());
        db.openSecondaryDatabase(DatabaseHelper.getSecondaryInstance(context, "helix.db", 1));
        for (String table : new String[] {"TABLE_CONFIG", "TABLE_BLE", "TABLE_CARDS", "TABLE_CONVERTED"}) {
            db.createTable(table);
        }
        byte[] iv = "legacy wallet iv".getBytes();
        AesCipher aes = new AesCipher();
        aes.setKey(iv, new byte[16]);
        db.saveRecord("TABLE_CONFIG", new ConfigEntry("IV", iv));
        db.saveRecord("TABLE_CONFIG", new ConfigEntry("KEY_REGISTERED", aes.encrypt(new byte[] {1})));
        db.saveRecord("TABLE_CONFIG", new ConfigEntry("KEY_DEVICEID", aes.encrypt("device".getBytes())));
        if (instanceId != null) {
            db.saveRecord("TABLE_CONFIG", new ConfigEntry("KEY_WALLET_INSTANCE_ID", aes.encrypt(serialized(instanceId))));
        }
        db.saveRecord("TABLE_BLE", new ConfigEntry("RSSI", aes.encrypt(serialized("-60"))));
        for (int i = 0; i < applications.length; i++) {
            db.saveRecord("TABLE_CARDS", new ConfigEntry("card" + i, aes.encrypt(serialized(applications[i]))));
        }
        db.saveRecord("TABLE_CONVERTED", new ConfigEntry("KEY_STORAGE_CONVERTED", new byte[] {0}));
    }
}
