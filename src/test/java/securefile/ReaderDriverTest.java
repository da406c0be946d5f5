package securefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import app.store.StoreHelper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import sdk.model.FileId;

@RunWith(RobolectricTestRunner.class)
public class ReaderDriverTest {
    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final String DATA_HEX = "63617264202334322062616c616e6365";

    private static SecureFile card(FileId owner) throws Exception {
        return SecureFile.fromJson(new JSONObject()
                .put("fileName", new JSONObject().put("projectId", 1001).put("fileId", "AAECAwQFBgcICQoL"))
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", false).put("hce", true))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304").put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", DATA_HEX), owner);
    }

    /**
     * The stored blobs of the given length in the app's databases; with flip, the first byte of
     * each is changed in place.
     */
    private static List<byte[]> storedBlobs(Context context, int length, boolean flip) {
        List<byte[]> blobs = new ArrayList<>();
        for (String name : context.databaseList()) {
            File path = context.getDatabasePath(name);
            if (!path.isFile() || name.endsWith("-journal")) continue;
            SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            try (Cursor tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
                while (tables.moveToNext()) {
                    String table = tables.getString(0);
                    try (Cursor rows = db.rawQuery("SELECT rowid, * FROM '" + table + "'", null)) {
                        while (rows.moveToNext()) {
                            for (int i = 1; i < rows.getColumnCount(); i++) {
                                if (rows.getType(i) != Cursor.FIELD_TYPE_BLOB || rows.getBlob(i).length != length) continue;
                                byte[] blob = rows.getBlob(i);
                                blobs.add(blob);
                                if (!flip) continue;
                                blob[0] ^= 1;
                                db.execSQL("UPDATE '" + table + "' SET " + rows.getColumnName(i) + "=? WHERE rowid=?",
                                        new Object[] {blob, rows.getLong(0)});
                            }
                        }
                    }
                }
            }
            db.close();
        }
        return blobs;
    }

    /**
     * StoreHelper keeps one open database of each kind for the process; each test here has a new
     * application with its own files, as after a reinstall.
     */
    @Before
    public void forgetOpenDatabases() throws Exception {
        for (Field field : StoreHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == StoreHelper.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    @Test
    public void cardFileIsStoredProtectedReadBackAndDeleted() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        FileId owner = new FileId(1001, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}); // a main file owns itself
        SecureFile written = card(owner);
        ReaderDriver driver = new ReaderDriver(context);
        driver.begin();
        driver.writeFile(written);
        driver.endTransaction();
        driver.commit();

        byte[] plain = SecureFile.toBytes(written);
        // Stored with a 32-byte MAC, encrypted: the plain bytes stand nowhere.
        List<byte[]> blobs = storedBlobs(context, plain.length + 32, false);
        assertEquals(1, blobs.size());
        assertFalse(Arrays.equals(plain, Arrays.copyOf(blobs.get(0), plain.length)));

        ReaderDriver reopened = new ReaderDriver(context);
        assertEquals(1, reopened.getFiles().size());
        SecureFile read = reopened.openFile(written.getFileName(), false);
        assertArrayEquals(plain, SecureFile.toBytes(read));
        assertArrayEquals("card #42 balance".getBytes(), reopened.readFileData(read, 0, 16));

        reopened.begin();
        reopened.deleteFile(written.getFileName());
        reopened.flush();
        reopened.endTransaction();
        try {
            new ReaderDriver(context).open(written.getFileName(), false);
            fail();
        } catch (SecureFileNotFoundException expected) {
        }
    }

    @Test
    public void aChangedStoredFileIsRefused() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SecureFile written = card(new FileId(1001, new byte[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}));
        ReaderDriver driver = new ReaderDriver(context);
        driver.begin();
        driver.writeFile(written);
        driver.endTransaction();
        assertEquals(1, storedBlobs(context, SecureFile.toBytes(written).length + 32, true).size());
        try {
            new ReaderDriver(context).openFile(written.getFileName(), false);
            fail();
        } catch (SecureFileException expected) {
            assertFalse(expected instanceof SecureFileNotFoundException);
        }
    }

    @Test
    public void keystoresRefuseWhatTheyDoNotServe() throws Exception {
        try {
            new app.keystore.KeyStoreScNoProtection().configure(sdk.model.SecurityCategory.HW_PROTECTION,
                    sdk.model.KeystoreUsage.READER_PLUGIN);
            fail();
        } catch (crypto2.CryptoException expected) {
        }
        try {
            new app.keystore.KeyStoreScNone().writeUnwrappedKeys(10, new byte[0], new byte[16]);
            fail();
        } catch (crypto2.CryptoException expected) {
        }
    }
}
