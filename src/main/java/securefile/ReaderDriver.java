package securefile;

import android.content.Context;
import app.cardstore.CardDatabase;
import app.cardstore.ProtectedRecord;
import app.cardstore.StoreException;
import java.security.MessageDigest;
import java.util.ArrayList;
import org.json.JSONException;
import org.json.JSONObject;
import app.connection.ReaderSettings;
import protection.ProtectionMode;
import sdk.model.FileException;
import sdk.model.FileId;

/**
 * The reader plugin's card files: SecureFiles kept in the CardDatabase, each stored as its
 * SecureFile bytes under its file name with its owner (main file). The database is protected
 * with the software-protection keystore.
 */
public class ReaderDriver {
  private final CardDatabase database;

  public ReaderDriver(Context context) throws SecureFileException {
    database = new CardDatabase(context);
    try {
      database.initProtection(ProtectionMode.SW_PROTECTION);
      database.loadFiles();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** Protects the card database as the settings say and loads its files again. */
  public void setSettings(ReaderSettings settings) throws SecureFileException {
    try {
      database.initProtection(settings.getProtectionMode());
      database.loadFiles();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  public ArrayList<FileId> getFiles() throws SecureFileException {
    try {
      return database.listEntries();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /**
   * The stored file; SecureFileNotFoundException when there is none. The flag is unused: every
   * open reads the file as stored.
   */
  public SecureFile open(FileId fileId, boolean forUpdate) throws SecureFileException {
    ProtectedRecord record;
    try {
      record = database.getEntry(fileId);
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
    if (record == null) {
      throw new SecureFileNotFoundException("File not found: " + fileId);
    }
    return SecureFile.parse(record.getTimestamp(), record.getNonce(), record.getTail());
  }

  public SecureFile openFile(FileId fileId, boolean forUpdate) throws SecureFileException {
    return open(fileId, forUpdate);
  }

  public SecureFile getFile(FileId fileId, boolean forUpdate) throws SecureFileException {
    return open(fileId, forUpdate);
  }

  public SecureFile openFromJson(JSONObject fileParameters, FileId owner)
      throws FileException, JSONException, SecureFileException {
    return SecureFile.fromJson(fileParameters, owner);
  }

  public byte[] readFileData(SecureFile file, int offset, int length) throws SecureFileException {
    return file.readData(offset, length);
  }

  /** Changes the file's data and stores the file. */
  public void writeFileData(SecureFile file, long offset, byte[] data) throws SecureFileException {
    file.writeData(offset, data);
    writeFile(file);
  }

  public void writeFile(SecureFile file) throws SecureFileException {
    try {
      database.updateEntry(file.getFileName(), file.getOwner(), SecureFile.toBytes(file));
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  public void deleteFile(FileId fileId) throws SecureFileException {
    try {
      database.deleteEntry(fileId);
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** Compares in constant time. */
  public boolean verifyPrecondition(byte[] stored, byte[] presented) {
    return MessageDigest.isEqual(stored, presented);
  }

  public void begin() throws SecureFileException {
    try {
      database.initialize();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** Removes the rows that deleteFile marked. */
  public void flush() throws SecureFileException {
    try {
      database.unlock();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** Commits the transaction that begin started. */
  public void endTransaction() throws SecureFileException {
    try {
      database.commitChanges();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** Ends the transaction that begin started without keeping its changes. */
  public void rollback() throws SecureFileException {
    try {
      database.rollback();
    } catch (StoreException e) {
      throw new SecureFileException(e);
    }
  }

  /** After a finished change: removes what it marked as replaced or deleted. */
  public void commit() throws SecureFileException {
    flush();
  }
}
