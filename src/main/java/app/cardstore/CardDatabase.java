/*
 * Keeps card files in an encrypted plugin table and moves files left in older file storage into
 * that table. initProtection picks a cipher for the requested protection mode and opens the table
 * and the file storage. It then runs openDatabase, which either creates fresh key material and
 * marker strings for both tables or loads the stored keys into the cipher, and then checks the
 * markers. If that fails, it clears everything and tries exactly once more. The public entry
 * methods delegate to PluginStore, and loadFiles imports legacy files inside one session that is
 * either committed or rolled back. initProtection must run before any other public method, since
 * it assigns the table, cipher and storage fields.
 */
package app.cardstore;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import crypto.CipherEngine;
import crypto2.CryptoException;
import app.keystore.AndroidKeyStoreCipher;
import app.keystore.KeyStoreScNoProtection;
import app.keystore.KeyStoreScNone;
import pluginfiles.PluginEntry;
import pluginfiles.PluginReader;
import protection.ProtectionMode;
import plugin.store.PluginStore;
import plugin.store.StorageKey;
import plugin.store.StorageNames;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import sdk.model.KeystoreUsage;
import sdk.model.SecurityCategory;
import securefile.SecureFile;
import securefile.SecureFileException;
import storage.FileStorage;
import storage.Storage;

public class CardDatabase {
    private Context context;
    /**
     * Created in initProtection, and every public method except the constructor goes through it,
     * so those methods require initProtection to have run first.
     */
    private PluginStore table;
    /**
     * Chosen by initProtection from the protection mode. writeTableKeys and storeTableKeys ask it
     * whether a per-table key and a table secret are kept.
     */
    private CipherEngine protection;
    /**
     * Stays null until loadFiles finds at least one legacy file. Only importFile reads from it.
     */
    private PluginReader fileSystem;
    /**
     * True only for ProtectionMode.NONE, and it is passed to PluginStore.open. The constructor's
     * value of true holds only until initProtection sets it.
     */
    private boolean protectionNone;
    /**
     * Legacy file storage that importFile reads and deletes from. It is created in initProtection.
     */
    private Storage store;

    public CardDatabase(Context context)
    {
        this.context = context;
        this.fileSystem = null;
        this.protectionNone = true;
    }

    // Moves a legacy stored file into the files table
    private void importFile(String name)
    {
        FileId filename;
        byte[] binary;

        // If the entry can't be read, its id can't be built or the stored bytes can't be read, the
        // import of this name ends silently and the legacy file stays where it is.
        try
        {
            PluginEntry entry = this.fileSystem.readEntry(name);

            if(entry == null)
            {
                // A name with no entry is skipped.
                return;
            }

            byte[] bytes  = entry.getBytes();
            // The entry's bytes form the FileId that keys the file in legacy storage. The same id
            // becomes the record's name and owner below.
            filename = new FileId(bytes);

            binary = this.store.read(filename);
        }
        catch (Exception ex)
        {
            return;
        }

        try
        {
            securefile.SecureFile sc = SecureFile.fromLegacy(binary);

            byte fileType = sc.getFileType();

            // Only files whose type byte is 0 are moved; any other type stays in legacy storage
            // untouched.
            if(fileType != 0)
            {
                return;
            }

            sc.setNames(filename, filename);

            byte[] blob = SecureFile.toBytes(sc);

            this.updateEntry(sc.getFileName(),sc.getOwner(),blob);

            // The legacy copy is deleted only after the table write. If updateEntry throws, the
            // copy is kept, the error is swallowed and the loop moves on to the next name.
            this.store.delete(filename);
        }
        catch (SecureFileException | StoreException ex)
        {
        }
    }
    /**
     * Runs every import in one session, with beginSession first and commitFilesIndex after the
     * last file. Any exception calls rollback, ignores a failure of that call, and rethrows the
     * original exception unchecked; loadFiles turns it back into StoreException.
     */
    private void importFiles(List<String> filenames)
    {
        try
        {
            this.initialize();
            for (String filename : filenames)
            {
                this.importFile(filename);
            }
            this.commitChanges();
        }
        catch (Exception ex)
        {
            try
            {
                this.rollback();
            }
            catch (StoreException e) {
            }
            throw new RuntimeException(ex);
        }
    }
    /**
     * Loads an existing table's key material into the cipher when the database is opened. It must
     * use the same storage keys and secret label as storeTableKeys for each table kind: 10 for the
     * config table and 11 for the files table. Any other kind is rejected.
     */
    private void writeTableKeys(StorageNames.TableKind tableKind) throws StoreException
    {
        StorageKey ivKey;
        StorageKey tableKeyKey;
        StorageKey versionKey;
        StorageKey tableSecretKey;
        int secretLabel;
        byte[] iv;
        byte[] secret;
        byte[] unwrappedKey;

        try
        {
            switch (tableKind)
            {
                case TABLE_PLUGIN_CONFIG:
                    ivKey = StorageKey.kDbConfigIv;
                    tableKeyKey = StorageKey.kDbConfigKey;
                    versionKey = StorageKey.kDbConfigKeyVersion;
                    tableSecretKey = StorageKey.kDbConfigTableSecret;
                    secretLabel = 10;
                    break;

                case TABLE_PLUGIN_FILES:
                    ivKey = StorageKey.kPluginFilesIv;
                    tableKeyKey = StorageKey.kPluginFilesKey;
                    versionKey = StorageKey.kPluginFilesKeyVersion;
                    tableSecretKey = StorageKey.kkPluginFilesTableSecret;
                    secretLabel = 11;
                    break;

                default:
                    throw new StoreException("Error");
            }

            // The IV is read in every mode because storeTableKeys always writes one.
            iv = this.table.readValue(ivKey);

            // storeTableKeys never stores a table secret for an unprotected cipher, so an empty
            // array stands in for it rather than reading a value that was never written.
            if (this.protection.isUnprotected())
            {
                secret = new byte[0];
            }
            else
            {
                secret = this.table.readStoredValue(tableSecretKey);
            }

            // Without key versioning, the table keeps its own wrapped key, which is read here and
            // handed to the cipher with the secret and IV. With versioning, only the secret and IV
            // are passed.
            if(!this.protection.usesKeyVersion())
            {
                this.table.readIntValue(versionKey);

                unwrappedKey = this.table.readSecureValue(tableKeyKey);

                this.protection.writeWrappedKeys(secretLabel, secret, iv, unwrappedKey);
            }
            else
            {
                this.protection.writeUnwrappedKeys(secretLabel, secret, iv);
            }
        }
        catch (Exception ex)
        {
            // Any failure, including an unknown table kind, reaches openDatabase as
            // StoreException, which makes it roll back and report failure.
            throw new StoreException(ex);
        }
    }
    /**
     * Generates and stores new key material for one table. openDatabase calls it only when the
     * config table is missing.
     */
    private void storeTableKeys(StorageNames.TableKind tableKind) throws StoreException
    {
        StorageKey ivKey;
        StorageKey tableKeyKey;
        StorageKey versionKey;
        StorageKey tableSecretKey;
        int secretLabel;
        byte [] iv;
        byte [] tableKey;
        byte [] tableSecret;

        try
        {
            switch (tableKind)
            {
                case TABLE_PLUGIN_CONFIG:
                    ivKey = StorageKey.kDbConfigIv;
                    tableKeyKey = StorageKey.kDbConfigKey;
                    versionKey = StorageKey.kDbConfigKeyVersion;
                    tableSecretKey = StorageKey.kDbConfigTableSecret;
                    secretLabel = 10;
                    break;

                case TABLE_PLUGIN_FILES:
                    ivKey = StorageKey.kPluginFilesIv;
                    tableKeyKey = StorageKey.kPluginFilesKey;
                    versionKey = StorageKey.kPluginFilesKeyVersion;
                    tableSecretKey = StorageKey.kkPluginFilesTableSecret;
                    secretLabel = 11;
                    break;

                default:
                    throw new StoreException("Error");
            }

            // An IV is generated and stored in every mode; writeTableKeys reads it back
            // unconditionally.
            iv = this.protection.generateIv();

            this.table.writeBytes(ivKey, iv);

            if (!this.protection.usesKeyVersion())
            {
                // Ciphers without key versioning get a random table key, stored with version 1. A
                // secret derived from the label, IV and key is stored only when the cipher is
                // protected, which is why writeTableKeys uses an empty secret otherwise.
                tableKey = this.protection.generateKey();

                this.table.storeValue(tableKeyKey, tableKey);
                this.table.storeWithVersion(versionKey, 1);

                if (!this.protection.isUnprotected())
                {
                    tableSecret = this.protection.deriveTableSecret(secretLabel, iv, tableKey);

                    this.table.storeEncodedValue(tableSecretKey, tableSecret);
                }
            }
            else
            {
                // Versioned ciphers wrap a secret from the label and IV alone, and no table key is
                // stored.
                tableSecret = this.protection.wrapTableSecret(secretLabel, iv);

                this.table.storeEncodedValue(tableSecretKey, tableSecret);
            }
        }
        catch (Exception ex)
        {
            throw new StoreException(ex);
        }
    }
    /**
     * For each table, the stored marker string must equal the name of its own storage key, which
     * is exactly what storeMagicWords writes. A mismatch on either table returns false, which
     * makes openDatabase fail and initProtection reset the store.
     */
    private boolean checkMagicWords() throws StoreException
    {
        StorageKey rId;
        StorageKey rFiles;
        String contents;
        String name;

        rId = StorageKey.kDbConfigMagicWord;

        contents = this.table.readString(rId);
        name = this.table.readKeyName(rId);

        if (!contents.equals(name))
        {
            return  false;
        }

        rFiles = StorageKey.kPluginFilesMagicWord;

        contents = this.table.readString(rFiles);
        name = this.table.readKeyName(rFiles);

        if (!contents.equals(name))
        {
            return  false;
        }

        return true;
    }
    /**
     * Clears every table so the second openDatabase attempt finds no config table and takes the
     * creation path.
     */
    private void resetDatabase() throws StoreException
    {
        table.clearAll();
    }
    /**
     * Writes the marker that checkMagicWords compares and a data version: 2 for the config table
     * and 1 for the files table.
     */
    private void storeMagicWords(StorageNames.TableKind tableKind) throws StoreException
    {
        StorageKey cfgMagicWord;
        StorageKey cfgDataVersion;
        StorageKey fMagicWord;
        StorageKey fDataVersion;

        try
        {
            switch (tableKind) {
                case TABLE_PLUGIN_CONFIG:

                    cfgMagicWord = StorageKey.kDbConfigMagicWord;
                    cfgDataVersion = StorageKey.kDbConfigDataVersion;

                    this.table.writeString(cfgMagicWord, this.table.readKeyName(cfgMagicWord));
                    this.table.writeVersion(cfgDataVersion, 2);
                    break;

                case TABLE_PLUGIN_FILES:

                    fMagicWord = StorageKey.kPluginFilesMagicWord;
                    fDataVersion = StorageKey.kPluginFilesDataVersion;

                    this.table.writeString(fMagicWord, this.table.readKeyName(fMagicWord));

                    this.table.writeVersion(fDataVersion, 1);
                    break;

                default:
                    throw new StoreException("Error");
            }
        }
        catch (Exception ex)
        {
            throw new StoreException(ex);
        }
    }
    /**
     * Reports failure as false instead of throwing, so initProtection can reset and retry.
     */
    private boolean openDatabase()
    {
        try
        {
            this.table.flushConfig();

            // A missing config table means a new database, so keys and markers for both tables are
            // created here. Otherwise the stored keys of both tables are loaded.
            if (!this.table.tableExists(StorageNames.TableKind.TABLE_PLUGIN_CONFIG))
            {
                this.table.clearTable(StorageNames.TableKind.TABLE_PLUGIN_CONFIG);

                this.storeTableKeys(StorageNames.TableKind.TABLE_PLUGIN_CONFIG);
                this.storeTableKeys(StorageNames.TableKind.TABLE_PLUGIN_FILES);

                this.storeMagicWords(StorageNames.TableKind.TABLE_PLUGIN_CONFIG);
                this.storeMagicWords(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            }
            else
            {
                this.writeTableKeys(StorageNames.TableKind.TABLE_PLUGIN_CONFIG);
                this.writeTableKeys(StorageNames.TableKind.TABLE_PLUGIN_FILES);
            }

            // When the files table is missing, it is compacted, its index is cleared and three
            // index rows are written. Failures while writing those rows are ignored.
            if (!this.table.tableExists(StorageNames.TableKind.TABLE_PLUGIN_FILES))
            {
                this.table.compactTable(StorageNames.TableKind.TABLE_PLUGIN_FILES);
                this.table.clearIndex(StorageNames.TableKind.TABLE_PLUGIN_FILES);

                try
                {
                    this.table.updateRow(StorageNames.TableKind.TABLE_PLUGIN_FILES, "index0", "val0");
                    this.table.updateRow(StorageNames.TableKind.TABLE_PLUGIN_FILES, "index1", "val2");
                    this.table.updateRow(StorageNames.TableKind.TABLE_PLUGIN_FILES, "index2", "val0,val1");
                }
                catch (Exception ex)
                {
                }
            }

            // The marker check runs after both paths, so a newly created database is verified too.
            // A mismatch returns false before anything is committed.
            if (!this.checkMagicWords())
            {
                return false;
            }

            // Config changes are committed only after the markers match. If the legacy format
            // upgrade then returns false, the open fails too.
            this.table.commitConfig();

            if (!table.upgradeLegacyFormat())
            {
                return false;
            }

        }
        catch (Exception ex)
        {
            try
            {
                // On any exception the config changes are rolled back, a failure of the rollback
                // itself is ignored, and false is returned.
                this.table.rollbackConfig();
            }
            catch (Exception e) {
            }
            return false;
        }

        return true;
    }

    /**
     * Starts a session that commitChanges or rollback ends; importFiles places its whole import
     * inside one.
     */
    public void initialize() throws StoreException
    {
        this.table.beginSession();
    }

    public void addEntry(long timestampMs, FileId tail, FileId filename, byte[] nonce) throws StoreException
    {
        this.table.addFileRecord(timestampMs, tail, filename, nonce);
    }

    /**
     * NONE uses KeyStoreScNone and opens the table with protectionNone set to true. NO_PROTECTION
     * and SW_PROTECTION share KeyStoreScNoProtection, and OS_PROTECTION and HW_PROTECTION share
     * AndroidKeyStoreCipher; each pair differs only in the category passed to configure. An
     * unknown mode or a configure failure becomes StoreException before anything is opened.
     */
    public void initProtection(ProtectionMode mode) throws StoreException
    {
        try
        {
            switch (mode)
            {
                case NONE:
                    this.protection = new KeyStoreScNone();
                    this.protection.configure(SecurityCategory.NONE, KeystoreUsage.READER_PLUGIN);
                    protectionNone = true;
                    break;

                case NO_PROTECTION:
                    this.protection = new KeyStoreScNoProtection();
                    this.protection.configure(SecurityCategory.NO_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    protectionNone = false;
                    break;

                case SW_PROTECTION:
                    this.protection = new KeyStoreScNoProtection();
                    this.protection.configure(SecurityCategory.SW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    protectionNone = false;
                    break;

                case OS_PROTECTION:
                    this.protection = new AndroidKeyStoreCipher();
                    this.protection.configure(SecurityCategory.OS_PROTECTION, KeystoreUsage.READER_PLUGIN);
                    protectionNone = false;
                    break;

                 case HW_PROTECTION:
                     this.protection = new AndroidKeyStoreCipher();
                     this.protection.configure(SecurityCategory.HW_PROTECTION, KeystoreUsage.READER_PLUGIN);
                     protectionNone = false;
                     break;

                default:
                    throw new CryptoException("Error");
            }
        }
        catch (CryptoException e)
        {
            throw new StoreException(e);
        }

        this.table = new PluginStore(this.context);
        this.table.open(protectionNone);
        // The cipher is attached before openDatabase reads or writes any key.
        this.table.setCipher(this.protection);

        this.store = new FileStorage();
        this.store.init("telmerex",context);

        // Retries only once. The reset between the two attempts clears all tables, so content that
        // could not be opened is discarded, and a second failure throws.
        if (!this.openDatabase())
        {
            this.resetDatabase();

            if(!this.openDatabase())
            {
                throw new StoreException("Database not readable..abort");
            }
        }
    }

    public void deleteEntry(FileId filename) throws StoreException
    {
        this.table.deleteFile(filename);
    }

    public void updateEntry(FileId tail, FileId filename, byte[] blob) throws StoreException
    {
        this.table.addRecord(tail,filename, blob);
    }

    public ProtectedRecord getEntry(FileId tail) throws StoreException
    {
        return this.table.findFileRecord(tail);
    }

    public void replaceEntry(long timestampMs, FileId tail, FileId filename, byte[] iv) throws StoreException
    {
        this.table.addIndexRecord(timestampMs,tail,filename,iv);
    }

    public void commitChanges() throws StoreException
    {
        this.table.commitFilesIndex();
    }

    /**
     * Imports only when legacy storage lists at least one name. The reader is created just before
     * importFiles needs it. Any failure, including the unchecked one from importFiles, becomes
     * StoreException.
     */
    public void loadFiles() throws StoreException
    {
        try
        {
            List<String> names = this.store.list();
            if (names.size() != 0)
            {
                this.fileSystem = new PluginReader(this.context);
                this.importFiles(names);
            }
        }
        catch (Exception e) {
            throw new StoreException(e);
        }
    }

    public void lock()
    {
        this.table.clearFilesTable();
    }

    public void unlock() throws StoreException
    {
        this.table.dropFilesTable();
    }

    /**
     * Table file names are stored as text. Each one is decoded back to bytes with
     * ByteCodec.fromText and wrapped in a FileId, keeping the table's order. One bad name aborts
     * the whole listing with StoreException.
     */
    public ArrayList<FileId> listEntries() throws StoreException
    {
        try
        {
            List<String> fileNames = this.table.listFileNames();

            ArrayList<FileId> entries = new ArrayList<FileId>(fileNames.size());

            for (String fileName : fileNames)
            {
                byte[] binary = ByteCodec.fromText(fileName);
                FileId filename = new FileId(binary);
                entries.add(filename);
            }

            return entries;
        }
        catch (Exception ex)
        {
            throw new StoreException(ex);
        }
    }

    /**
     * Ends the current session through syncIndex; importFiles calls it after a failed import.
     */
    public void rollback() throws StoreException
    {
        this.table.syncIndex();
    }
}
