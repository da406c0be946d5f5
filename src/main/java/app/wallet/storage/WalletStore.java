/*
 * Reads and writes wallet data kept in a secondary SQLite database through SqliteRecordStore,
 * decrypting most values with an AesCipher. open() must run first: it builds the record store and
 * cipher, checks whether an IV record exists, and only then sets the cipher key from that IV and
 * the fixed key bytes. The read and write methods all use the database field that open() assigns,
 * and those that decrypt rely on the key it sets. Conversion markers in TABLE_CONVERTED are plain
 * single bytes, while configuration, card and BLE values are encrypted and mostly decoded with
 * Serializer.
 */
package app.wallet.storage;

import android.content.Context;

import com.idconnect.params.WalletApplication;

import app.database.DatabaseHelper;
import app.database.DatabaseException;
import app.database.SqliteRecordStore;
import app.serialization.SerializationException;
import app.serialization.Serializer;
import app.storage.ConfigEntry;
import app.storage.Record;

import crypto2.AesCipher;
import crypto2.CryptoException;

import java.util.ArrayList;
import java.util.List;

public class WalletStore {

    private SqliteRecordStore database;
    /**
     * Handed to the SqliteRecordStore that open() creates.
     */
    private Object lock;
    private String databaseName;
    private int version;
    private Context context;
    private AesCipher crypto;
    /**
     * Stays true until open() finds an IV record, and is set back to true whenever open() fails.
     */
    private boolean needsSetup;
    // key material combined with the stored IV to decrypt records
    private final byte[] keyBytes = new byte[] { (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00 };


    /**
     * Only stores parameters; database stays null until open() succeeds, so the data methods must
     * not be called before it.
     */
    public WalletStore(Context context, String databaseName, int version) {

        this.context = context;
        this.databaseName = databaseName;
        this.version = version;
        this.database = null;
        this.needsSetup = true;
        this.lock = new Object();
    }


    /**
     * An absent IV record means the store has never been set up, so no key can be derived and
     * needsSetup becomes true.
     */
    private void refreshSetupState() throws WalletStoreException {

        try {

            byte[] IV = this.getIv();

            if (IV == null)
                this.needsSetup = true;
            else
                this.needsSetup = false;
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    /**
     * Returns null, not an empty list, when the table read yields null; otherwise one entry per
     * record that decodes.
     */
    public List<WalletApplication> loadApplications() throws WalletStoreException {

        try {

            List<WalletApplication> output = new ArrayList<>();

            ArrayList<Record> input = this.database.getRecords("TABLE_CARDS");

            if (input == null)
                return null;

            for(Record record : input) {

                WalletApplication application = null;

                // A decryption failure aborts the whole load through the outer catch instead of
                // skipping just this record.
                byte[] d = this.crypto.decrypt(record.getData());

                try {
                    application = WalletApplication.deserialise(d);

                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        ex.getMessage();
                }

                // Records that the dedicated decoder rejects are retried with generic
                // deserialisation and a cast to WalletApplication.
                if (application == null) {
                    // fall back to generic object deserialisation
                    try {
                        application = (WalletApplication) Serializer.deserialize(d);

                    } catch (SerializationException ex) {

                    }
                }

                // Records that neither decoder can read are left out, so the list can be shorter
                // than the table.
                if (application != null)
                    output.add(application);
            }

            return output;
        }
        catch(DatabaseException ex) {
            throw new WalletStoreException(ex);
        }
        catch(CryptoException cex) {
            throw new WalletStoreException(cex);
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    /**
     * Drops the whole named table, not a single record.
     */
    public void removeEntry(String table) throws WalletStoreException {

        try {
            this.database.dropTable(table);
        }
        catch (DatabaseException e) {
            throw new WalletStoreException(e);
        }
    }


    public void setStorageConverted(boolean converted) throws WalletStoreException {

        try {

            if (!this.database.hasTable("TABLE_CONVERTED"))
                this.database.createTable("TABLE_CONVERTED");

            byte[] conv = new byte[1];

            // True is written as 0x01 and false as 0x02, so getStorageConvertedFlag's default of
            // 0x00 still tells a never-written flag apart from either value.
            if (converted == true)
                conv[0] = 0x01;
            else
                conv[0] = 0x02;

            ConfigEntry conf = new ConfigEntry("KEY_STORAGE_CONVERTED", conv);
            this.database.saveRecord("TABLE_CONVERTED", conf);

        }
        catch (Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public String loadBleAddress(String key) throws WalletStoreException {
        try {
            ConfigEntry entry = this.database.getRecord("TABLE_BLE", key);
            // The value is decrypted and then deserialised as a String; a null decryption result
            // yields null.
            byte[] b = this.crypto.decrypt(entry.getData());
            if (b != null)
                return (String) Serializer.deserialize(b);
            else
                return null;
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public void setDeviceInfoConverted(boolean converted) throws WalletStoreException {

        try {

            if (!this.database.hasTable("TABLE_CONVERTED"))
                this.database.createTable("TABLE_CONVERTED");

            byte[] conv = new byte[1];

            // Here true is written as 0x00 and false as 0x01; getDeviceInfoConvertedFlag defaults
            // to 0x01, so an unset flag reads the same as false.
            if (converted == true)
                conv[0] = 0x00;
            else
                conv[0] = 0x01;

            ConfigEntry conf = new ConfigEntry("KEY_UPDATE_DEVICE_INFO_CONVERTED", conv);
            this.database.saveRecord("TABLE_CONVERTED", conf);
        }
        catch (Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public byte[] getDeviceId() throws WalletStoreException {

        try {

            ConfigEntry entry = this.database.getRecord("TABLE_CONFIG", "KEY_DEVICEID");
            // The decrypted bytes are returned as they are, without deserialisation.
            byte[] d = crypto.decrypt(entry.getData());

            return d;
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public byte[] getIv() throws WalletStoreException {

        try {
            // The IV is stored and read without decryption, because open() needs it before the
            // cipher has a key.
            return this.database.getRecord("TABLE_CONFIG", "IV").getData();
        }
        catch(DatabaseException e) {
            throw new WalletStoreException(e);
        }
    }


    public String getGcmToken() throws WalletStoreException {

        try {

            ConfigEntry entry = this.database.getRecord("TABLE_CONFIG", "GCM_TOKEN");
            byte[] d = crypto.decrypt(entry.getData());

            // Unlike getWalletInstanceId, there is no null check before deserialising.
            return (String) Serializer.deserialize(d);
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public byte getStorageConvertedFlag() {

        try {

            // Never throws: a missing record, empty data or any exception all give 0x00.
            ConfigEntry cv = this.database.getRecord("TABLE_CONVERTED", "KEY_STORAGE_CONVERTED");

            if (cv == null)
                return 0x00;
            else {
                if (cv.getData().length > 0)
                    return cv.getData()[0];
                else
                    return 0x00;
            }
        }
        catch(Exception e) {
            return 0x00;
        }
    }


    public byte getDeviceInfoConvertedFlag() {

        try {

            // Never throws: a missing record, empty data or any exception all give 0x01.
            ConfigEntry cv = this.database.getRecord("TABLE_CONVERTED", "KEY_UPDATE_DEVICE_INFO_CONVERTED");

            if (cv == null)
                return 0x01;
            else {
                if (cv.getData().length > 0)
                    return cv.getData()[0];
                else
                    return 0x01;
            }
        }
        catch(Exception e) {
            return 0x01;
        }
    }


    public boolean isKeyRegistered() throws WalletStoreException {

        try {

            ConfigEntry entry = this.database.getRecord("TABLE_CONFIG", "KEY_REGISTERED");
            byte[] d = crypto.decrypt(entry.getData());

            // Only the first decrypted byte counts: 0x00 or a null result means not registered,
            // any other value means registered.
            if (d == null || d[0] == 0x00)
                return  false;
            else
                return true;

        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public String getWalletInstanceId() throws WalletStoreException {

        try {

            ConfigEntry entry = this.database.getRecord("TABLE_CONFIG", "KEY_WALLET_INSTANCE_ID");
            byte[] d = crypto.decrypt(entry.getData());

            // A null decryption result gives null instead of an exception.
            if (d != null)
                return (String) Serializer.deserialize(d);
            else
                return null;
        }
        catch(Exception e) {
            throw new WalletStoreException(e);
        }
    }


    public void open() throws WalletStoreException {

        try {

            // The order matters: the store must be open before the IV can be read, and the cipher
            // must exist before setKey.
            DatabaseHelper dbHelper = DatabaseHelper.getSecondaryInstance(this.context, this.databaseName, this.version);
            this.database = new SqliteRecordStore(lock);
            this.database.openSecondaryDatabase(dbHelper);
            this.crypto = new AesCipher();

            this.refreshSetupState();

            // When no IV exists the cipher is left without a key, so later decrypting reads are
            // not usable until setup happens.
            if (needsSetup == false) {

                byte[] iv = this.getIv();

                this.crypto.setKey(iv, this.keyBytes);
            }
        }
        catch(Exception e) {
            // Marks setup as pending so isSetupPending reports the failed open.
            this.needsSetup = true;
            throw new WalletStoreException(e);
        }
    }


    /**
     * True before open(), after a failed open(), or when no IV record was found.
     */
    public boolean isSetupPending() {
        return this.needsSetup;
    }
}
