/*
 * Holds a Secure File as a fixed header, a data area and an optional precondition, and converts it
 * between the stored byte layout, a JSON form and an older plaintext layout. parse and toBytes
 * walk the same layout in the same order, with a CRC trailer for version 1, while fromJson and
 * fromLegacy fill the same fields from other sources. toBytes refuses an instance until valid is
 * set: parse and fromJson set it, but a legacy conversion needs setNames first. writeData and
 * readData work on 16-byte pages, and a write that changes bytes recomputes the precondition from
 * the data.
 */
package securefile;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import codec.DecodeException;
import push.bridge.ByteCodec;
import push.bridge.PreconditionCodec;
import sdk.model.FileException;
import sdk.model.FileId;
import sdk.model.RfInterfaces;

/**
 * This class is the internal representation of a Secure File that is located on a device.
 * It allows to manipulate and convert the Content of it.
 */
public class SecureFile {
  /**
   * Two-byte layout version; it is -1 until a factory sets it, and toBytes writes it as an
   * unsigned 16-bit value.
   */
  private int storageVersion = -1;
  private byte fileType = -1;
  private byte flags = 0;
  /**
   * The four header fields each hold one stored byte: parse widens single bytes into them and
   * toBytes writes back only the low eight bits.
   */
  private short headerShort4 = 0;
  private short headerShort5 = 0;
  private short headerShort6 = 0;
  private short headerShort7 = 0;
  private FileId fileName = null;
  private FileId owner = null;
  /**
   * Logical file length, at most 0xffffffff; smallFile is true when it is 65535 or less.
   */
  private long fileSize = 0L;
  /**
   * Bit 0 marks BLE and bit 1 marks HCE, as set by fromJson and decoded by getRfInterfaces.
   */
  private int rfFlags = 0;
  private byte[] keyK2Ro = new byte[0x10];
  private byte[] keyK2Rw = new byte[0x10];
  private byte[] keyK2Wo = new byte[0x10];
  private byte[] keyK2E = new byte[0x10];
  private byte[] keyDeriveInfo = new byte[0x04];
  private byte[] keyRo = new byte[0x10];
  private byte[] keyRw = new byte[0x10];
  private byte[] keyWo = new byte[0x10];
  /**
   * fromJson and computePrecondition keep this equal to precondition.length; parse reads it from
   * the header and uses it to cut the precondition slice.
   */
  private int preconditionLength = 0;
  /**
   * Length of the data area in bytes, stored as unsigned 32-bit; readData bounds every read by it.
   */
  private long physicalSize = 0L;
  private byte[] data = new byte[0];
  private byte[] precondition = new byte[0];
  private long counter;
  private boolean preconditionPresent;
  private boolean ownerMatches;
  private boolean smallFile;
  private boolean valid;
  /**
   * physicalSize narrowed to int for array slicing; parse clamps it at Integer.MAX_VALUE.
   */
  private int dataLength;

  /**
   * Only the static factories create instances. valid starts false, so toBytes rejects an object
   * until a factory or setNames marks it complete.
   */
  private SecureFile() {
    super();
    this.valid = false;
    this.preconditionPresent = false;
    this.smallFile = false;
    this.ownerMatches = false;
    this.rfFlags = 0;
    this.counter = 0L;
  }

  /**
   * Parses a Secure File from its stored bytes.
   *
   * @param counter The counter of the stored file.
   * @param processedBytes The stored bytes.
   * @param owner The owner of the file.
   * @return The parsed Secure File.
   */
  public static SecureFile parse(final long counter, final byte[] processedBytes,
      final FileId owner) throws SecureFileException {
    if (processedBytes == null) {
      throw new SecureFileException("File data is null");
    }
    SecureFile internalElement = new SecureFile();

    try {

      // The version is read first so that a version 1 file has its trailing CRC checked before
      // anything else; versions outside 0 to 3 are rejected right after.
      int version = readVersion(processedBytes);
      final byte fileType = processedBytes[2];
      if (version == 1) {
        verifyCrc(processedBytes);
      }
      if ((version != 0) && (version != 1) && (version != 2) && (version != 3)) {
        throw new SecureFileException("Unknown Storage version " + version);
      }
      internalElement.counter = counter;
      internalElement.storageVersion = version;
      internalElement.fileType = fileType;
      internalElement.flags = processedBytes[3];
      internalElement.headerShort4 = processedBytes[4];
      internalElement.headerShort5 = processedBytes[5];
      internalElement.headerShort6 = processedBytes[6];
      internalElement.headerShort7 = processedBytes[7];
      // Fixed layout from here on: name at 8..23, file size 24..27, RF flags 28..29, four 16-byte
      // key hashes 30..93, key derive info 94..97, three 16-byte keys 98..145, precondition length
      // 146..149, physical size 150..153, and data from 154.
      byte[] fileNameBytes = Arrays.copyOfRange(processedBytes, 8, 24);
      internalElement.fileName = new FileId(fileNameBytes);
      final byte[] temps = Arrays.copyOfRange(processedBytes, 24, 28);
      internalElement.fileSize = ByteCodec.decodeUint32(temps);
      final byte[] tempsRf = Arrays.copyOfRange(processedBytes, 28, 30);
      internalElement.rfFlags = ByteCodec.decodeUint16(tempsRf);
      internalElement.keyK2Ro = Arrays.copyOfRange(processedBytes, 30, 46);
      internalElement.keyK2Rw = Arrays.copyOfRange(processedBytes, 46, 62);
      internalElement.keyK2Wo = Arrays.copyOfRange(processedBytes, 62, 78);
      internalElement.keyK2E = Arrays.copyOfRange(processedBytes, 78, 94);
      internalElement.keyDeriveInfo = Arrays.copyOfRange(processedBytes, 94, 98);
      internalElement.keyRo = Arrays.copyOfRange(processedBytes, 98, 114);
      internalElement.keyRw = Arrays.copyOfRange(processedBytes, 114, 130);
      internalElement.keyWo = Arrays.copyOfRange(processedBytes, 130, 146);
      final byte[] tempLen = Arrays.copyOfRange(processedBytes, 146, 150);
      internalElement.preconditionLength = ByteCodec.decodeInt32(tempLen);
      final byte[] temppsize = Arrays.copyOfRange(processedBytes, 150, 154);
      internalElement.physicalSize = ByteCodec.decodeUint32(temppsize);
      // This runs after fileName is set because ownerMatches compares the owner with the parsed
      // name.
      internalElement.setOwner(owner);

      // The clamp keeps the int cast from wrapping; a size that large also fails the next check,
      // because no array holds that many bytes past the header.
      if (internalElement.physicalSize > Integer.MAX_VALUE) {
        internalElement.dataLength = Integer.MAX_VALUE;
      } else {
        internalElement.dataLength = (int) internalElement.physicalSize;
      }

      int startdata = 154;
      // This also rejects arrays shorter than the 154-byte header: for a 100-byte array the bound
      // is 100 - 154 = -54, so even a physical size of 0 fails.
      if (internalElement.physicalSize > (long) processedBytes.length - startdata) {
        throw new SecureFileException("Data length exceeds stored file size");
      }
      int enddata = startdata + internalElement.dataLength;
      // The precondition must fit between the end of the data and the end of the array. For 200
      // bytes and a physical size of 32, enddata is 186, so at most 14 precondition bytes are
      // allowed. Bytes after it, such as a version 1 CRC, belong to neither slice.
      if ((internalElement.preconditionLength < 0)
          || (internalElement.preconditionLength > processedBytes.length - enddata)) {
        throw new SecureFileException("Precondition length exceeds stored file size");
      }
      int endprecond = enddata + internalElement.preconditionLength;

      internalElement.data = Arrays.copyOfRange(processedBytes, startdata, enddata);
      internalElement.precondition = Arrays.copyOfRange(processedBytes, enddata, endprecond);
      internalElement.preconditionPresent = (internalElement.preconditionLength > 0);

      // A fileSize of 65535 counts as small; 65536 does not.
      internalElement.smallFile = (internalElement.fileSize <= 65535);
      internalElement.valid = true;
      return internalElement;

    } catch (Exception ex) {
      // Every failure inside the try, including the SecureFileException thrown above, comes out as
      // the cause of a new SecureFileException.
      throw new SecureFileException(ex);
    }
  }

  /**
   * Builds a version 3 file from JSON. Each key field must decode from hex to exactly 16 bytes and
   * keyDeriveInfo to exactly 4, otherwise a SecureFileException naming the field is thrown.
   */
  protected static SecureFile fromJson(final JSONObject o, final FileId owner)
      throws FileException, JSONException, DecodeException, SecureFileException {

    SecureFile internalElement = new SecureFile();

    internalElement.storageVersion = 3;

    internalElement.fileName = FileId.fromJson(o.getJSONObject("fileName"));
    // This runs after fileName is set so that ownerMatches compares the owner with the decoded
    // name.
    internalElement.setOwner(owner);

    long fileSizeLong = o.getLong("fileSize");
    // The upper bound matches the unsigned 32-bit field that toBytes writes.
    if (fileSizeLong > 0xffffffffL) {
      throw new SecureFileException("File size too large.");
    }
    internalElement.fileSize = fileSizeLong;

    int fileTypeInt = o.getInt("fileType");
    // Values up to 0xff fit the one-byte field; the mask keeps the low eight bits, so 200 is
    // stored as the byte -56.
    if (fileTypeInt > 0xff) {
      throw new SecureFileException("File type too large.");
    }
    internalElement.fileType = (byte) (fileTypeInt & 0xff);

    final RfInterfaces rfInterfaces = RfInterfaces.fromJson(o.getJSONObject("rfInterfaces"));

    // The flags are rebuilt from zero: BLE sets bit 0 and HCE sets bit 1, so both together give 3.
    internalElement.rfFlags = 0;
    if (rfInterfaces.isBle()) {
      internalElement.rfFlags = internalElement.rfFlags | 0x01;
    }
    if (rfInterfaces.isHce()) {
      internalElement.rfFlags = internalElement.rfFlags | 0x02;
    }
    internalElement.keyK2Ro = ByteCodec.decodeHex(o.getString("keyK2ROHash"));
    if ((internalElement.keyK2Ro == null) || (internalElement.keyK2Ro.length != 16)) {
      throw new SecureFileException("Key Hash K2ARO not valid");
    }

    internalElement.keyK2Rw = ByteCodec.decodeHex(o.getString("keyK2RWHash"));
    if ((internalElement.keyK2Rw == null) || (internalElement.keyK2Rw.length != 16)) {
      throw new SecureFileException("Key Hash K2ARW not valid");
    }

    internalElement.keyK2Wo = ByteCodec.decodeHex(o.getString("keyK2WOHash"));
    if ((internalElement.keyK2Wo == null) || (internalElement.keyK2Wo.length != 16)) {
      throw new SecureFileException("Key Hash K2AWO not valid");
    }

    internalElement.keyK2E = ByteCodec.decodeHex(o.getString("keyK2EHash"));
    if ((internalElement.keyK2E == null) || (internalElement.keyK2E.length != 16)) {
      throw new SecureFileException("Key Hash K2E not valid");
    }
    internalElement.keyDeriveInfo = ByteCodec.decodeHex(o.getString("keyDeriveInfo"));
    if ((internalElement.keyDeriveInfo == null) || (internalElement.keyDeriveInfo.length != 4)) {
      throw new SecureFileException("KDF not valid");
    }

    internalElement.keyRo = ByteCodec.decodeHex(o.getString("keyRO"));
    if ((internalElement.keyRo == null) || (internalElement.keyRo.length != 16)) {
      throw new SecureFileException("Key RO not valid");
    }

    internalElement.keyRw = ByteCodec.decodeHex(o.getString("keyRW"));
    if ((internalElement.keyRw == null) || (internalElement.keyRw.length != 16)) {
      throw new SecureFileException("Key RW not valid");
    }

    internalElement.keyWo = ByteCodec.decodeHex(o.getString("keyWO"));
    if ((internalElement.keyWo == null) || (internalElement.keyWo.length != 16)) {
      throw new SecureFileException("Key WO not valid");
    }

    internalElement.data = ByteCodec.decodeHex(o.getString("data"));
    if (internalElement.data == null) {
      throw new SecureFileException("data not valid");
    }

    // The data area is the whole decoded data. It must be a multiple of 16 bytes and at least
    // fileSize: 112 bytes pass for a fileSize of 100, while 96 bytes fail.
    internalElement.physicalSize = internalElement.data.length;

    if (internalElement.physicalSize % 16 != 0) {
      throw new SecureFileException("The physical date size not page aligned.");
    }

    if (internalElement.physicalSize < internalElement.fileSize) {
      throw new SecureFileException("The physical data size is smaller than the file size.");
    }

    // A missing precondition key gives an empty array rather than null, so preconditionLength and
    // toBytes behave the same in both cases.
    if (o.has("precondition")) {
      internalElement.preconditionPresent = true;
      internalElement.precondition = ByteCodec.decodeHex(o.getString("precondition"));
      if (internalElement.precondition == null) {
        throw new SecureFileException("Precondition is found but not valid");
      }
    } else {
      internalElement.preconditionPresent = false;
      internalElement.precondition = new byte[0];
    }

    internalElement.preconditionLength = internalElement.precondition.length;
    internalElement.smallFile = (internalElement.fileSize <= 65535);
    internalElement.valid = true;
    return internalElement;
  }

  /**
   * Checks if the CRC in the given data set is correct.
   *
   * @param processedBytes Data set.
   * @return True if CRC is correct.
   */
  private static boolean verifyCrc(final byte[] processedBytes) throws SecureFileException {
    // The CRC covers every byte except the last four, which hold the expected value; toBytes
    // appends the trailer the same way for version 1.
    final byte[] temp = Arrays.copyOfRange(processedBytes, 0, processedBytes.length - 4);
    int crcCalculated = ByteCodec.computeCrc(temp);
    final byte[] crcRead =
        Arrays.copyOfRange(processedBytes, processedBytes.length - 4, processedBytes.length);
    int crc = ByteCodec.decodeInt32(crcRead);
    // A mismatch throws, so the method either returns true or does not return at all.
    if (crc != crcCalculated) {
      throw new SecureFileException("wrong crc value " + crcCalculated);
    }
    return true;
  }

  /**
   * Writes the fields in exactly the order parse reads them, so changing only one side breaks
   * round trips.
   */
  public static byte[] toBytes(final SecureFile secureFile) throws SecureFileException {
    // Objects not yet marked valid are refused, such as a legacy conversion before setNames.
    if (!(secureFile.valid)) {
      throw new SecureFileException("Object not valid");
    }
    ByteArrayOutputStream result;
    result = new ByteArrayOutputStream();

    byte[] temp2 = null;

    try {
      result.write(ByteCodec.encodeUint16(secureFile.storageVersion));
      result.write(secureFile.fileType);
      result.write(secureFile.flags);
      result.write(secureFile.headerShort4);
      result.write(secureFile.headerShort5);
      result.write(secureFile.headerShort6);
      result.write(secureFile.headerShort7);
      result.write(secureFile.fileName.toBytes());
      temp2 = ByteCodec.encodeUint32(secureFile.fileSize);
      result.write(temp2);
      temp2 = ByteCodec.encodeUint16(secureFile.rfFlags);
      result.write(temp2);
      result.write(secureFile.keyK2Ro);
      result.write(secureFile.keyK2Rw);
      result.write(secureFile.keyK2Wo);
      result.write(secureFile.keyK2E);
      result.write(secureFile.keyDeriveInfo);
      result.write(secureFile.keyRo);
      result.write(secureFile.keyRw);
      result.write(secureFile.keyWo);
      temp2 = ByteCodec.encodeInt32(secureFile.preconditionLength);
      result.write(temp2);
      temp2 = ByteCodec.encodeUint32(secureFile.physicalSize);
      result.write(temp2);
      result.write(secureFile.data);
      result.write(secureFile.precondition);

      // For version 1, the CRC is computed over everything written so far and appended as four
      // bytes, which is the trailer verifyCrc checks.
      if (secureFile.storageVersion == 1) {
        final byte[] temp3 = result.toByteArray();
        temp2 = ByteCodec.encodeInt32(ByteCodec.computeCrc(temp3));
        result.write(temp2);
      }
    } catch (Exception ex) {
      throw new SecureFileException(ex);
    }
    final byte[] formatted = result.toByteArray();
    return formatted;
  }

  /**
   * Convert an legacy file in plaintext storage format. The file is not yet valid.
   */
  public static SecureFile fromLegacy(final byte[] processedBytes) throws SecureFileException {
    if (processedBytes == null) {
      throw new SecureFileException("File data is null");
    }
    SecureFile internalElement = new SecureFile();

    // Legacy input must carry version 0 and file type 0 in the same first three bytes that the new
    // layout uses.
    int version = readVersion(processedBytes);
    final byte fileType = processedBytes[2];

    if (fileType != 0) { // Only file type 0 can be converted.
      throw new SecureFileException("File can not be converted");
    }
    if (version != 0) { // Only version 0 can be converted.
      throw new SecureFileException("File can not be converted");
    }

    // Converted files get version 2 with no name or owner; setNames supplies both and also sets
    // valid.
    internalElement.storageVersion = 2;
    internalElement.fileType = fileType;
    internalElement.flags = 0;
    internalElement.headerShort4 = 0;
    internalElement.headerShort5 = 0;
    internalElement.headerShort6 = 0;
    internalElement.headerShort7 = 0;
    internalElement.fileName = null;
    internalElement.owner = null;
    // Legacy layout: keys from byte 4, key derive info at 36..39, a 16-bit file size at 40..41,
    // and data from 42.
    final byte[] temps = Arrays.copyOfRange(processedBytes, 40, 42);
    internalElement.fileSize = ByteCodec.decodeUint16(temps);
    // Only bit 0 is set, which getRfInterfaces reports as BLE without HCE.
    internalElement.rfFlags = 1; // BLE interface only

    // The legacy form has no key hashes, so these stay zero-filled.
    internalElement.keyK2Ro = new byte[0x10];
    internalElement.keyK2Rw = new byte[0x10];
    internalElement.keyK2Wo = new byte[0x10];
    internalElement.keyK2E = new byte[0x10];

    internalElement.keyDeriveInfo =
        Arrays.copyOfRange(processedBytes, 36, 40);
    internalElement.keyRo = Arrays.copyOfRange(processedBytes, 4, 4 + 0x10);
    internalElement.keyRw = Arrays.copyOfRange(processedBytes, 4 + 0x10, 4 + (0x10 * 2));
    internalElement.keyWo = Arrays.copyOfRange(processedBytes, 4 + 0x10, 4 + (0x10 * 2));

    internalElement.preconditionLength = 0;
    internalElement.physicalSize = 0l;

    internalElement.dataLength = 0;
    internalElement.data = new byte[0];
    internalElement.precondition = new byte[0];

    // With 42 bytes or fewer there is no data, so both sizes stay 0 and no precondition is set.
    if (processedBytes.length <= 42) {
      // nothing to convert
    } else { // Put all remaining bytes in data
      internalElement.data = Arrays.copyOfRange(processedBytes, 42, processedBytes.length);
      internalElement.physicalSize = internalElement.data.length;
      internalElement.dataLength = (int) internalElement.physicalSize;
      // old legacy precondition
      internalElement.precondition = PreconditionCodec.derivePrecondition(processedBytes);
      internalElement.preconditionLength = 16;
      internalElement.preconditionPresent = true;
    }

    // A 16-bit file size is at most 65535, so a converted file always counts as small.
    internalElement.smallFile = true;
    // The file stays invalid so that toBytes refuses it until setNames fills in the names.
    internalElement.valid = false;
    internalElement.ownerMatches = false;
    return internalElement;
  }

  /**
   * Read the version of the Secure File as an int value.
   *
   * @param processedBytes The whole data read from the Secure File container.
   * @return The version of the Secure File.
   */
  private static int readVersion(final byte[] processedBytes) throws SecureFileException {
    int result = 0;
    try {
      final byte[] versionBytes = Arrays.copyOfRange(processedBytes, 0, 2);
      // The first byte is the high byte, so the bytes 0x00 0x03 give version 3.
      final int upper = (versionBytes[0] & 0xff) << 8;
      final int lower = versionBytes[1];
      result = upper + lower;
    } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException ex) {
      throw new SecureFileException(ex);
    }
    return result;
  }

  /**
   * The key and precondition getters return clones, so callers cannot change the stored arrays
   * through the results.
   */
  public final byte[] getKeyWo() {
    return keyWo.clone();
  }

  public final boolean isPreconditionPresent() {
    return preconditionPresent;
  }

  public final boolean isSmallFile() {
    return smallFile;
  }

  public final boolean isOwnerMatches() {
    return ownerMatches;
  }


  /**
   * Replaces the precondition with one derived from the current data and keeps the length field in
   * step. A failure during derivation is wrapped in a SecureFileException and leaves the old
   * precondition and length in place.
   */
  public final void computePrecondition() throws SecureFileException {
    try {
      precondition = ByteCodec.derivePrecondition(data);
    } catch (Exception ex) {
      throw new SecureFileException(ex);
    }
    this.preconditionLength = precondition.length;
    this.preconditionPresent = true;
  }

  public final long getPhysicalSize() {
    return physicalSize;
  }

  /**
   * Write data of Secure File from an offset.
   *
   * @param offset The offset from where data shall be written.
   * @param newData The data to write in the Secure File
   */
  public void writeData(long offset, byte[] newData) throws SecureFileException {
    // The offset is truncated to int before the range and alignment checks.
    int off = (int) offset;
    if (newData == null) {
      throw new SecureFileException("Data is null..no valid object");
    }
    if (off < 0) {
      throw new SecureFileException("offset out of range");
    }
    // The offset and the length must both be multiples of 16; an offset of 32 with 16 bytes
    // replaces bytes 32..47.
    if (off % 16 != 0) {
      throw new SecureFileException("offset not page aligned");
    }

    // The data to write must be page aligned
    if ((newData.length % 16 != 0)) {
      throw new SecureFileException("data is not page aligend");
    }

    byte[] oldData = Arrays.copyOfRange(data, off, off + newData.length);

    // Identical bytes return early, so no checkpoint runs and the precondition is not recomputed.
    if (Arrays.equals(newData, oldData)) {
      return;
    }
    // checkpoint runs before the bytes change; the precondition is then derived again from the
    // whole updated data.
    checkpoint();
    System.arraycopy(newData, 0, data, off, newData.length);
    computePrecondition();
  }

  /**
   * A null owner counts as matching; otherwise the owner must equal the current fileName, so the
   * name has to be set first.
   */
  public final void setOwner(FileId fileName) {
    owner = fileName;
    // Flag whether the owner matches the file name
    this.ownerMatches = true;
    if (owner != null) {
      if (!(this.owner.equals(this.fileName))) {
        this.ownerMatches = false;
      }
    }
  }

  /**
   * Two Secure Files are equal when their file names are equal, including when both are null;
   * hashCode follows the same rule.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    return Objects.equals(getFileName(), ((SecureFile) obj).getFileName());
  }

  /**
   * Only files of type 0 accept names, which covers every fromLegacy result. Setting valid here is
   * what lets a converted file be written by toBytes.
   */
  public void setNames(FileId fileId, FileId fileID2) {
    if (this.fileType != 0) {
      return;
    }
    this.fileName = fileId;
    this.owner = fileID2;
    this.valid = true;
  }

  public byte[] readData(long offset, long range) throws SecureFileException {
    if (data == null) {
      throw new SecureFileException("Data is null..no valid object");
    }
    int off = (int) offset;
    int rang = (int) range;

    if (off < 0) {
      throw new SecureFileException("offset out of range");
    } else if (rang < 0) {
      throw new SecureFileException("length out of range");
    } else if (off % 16 != 0) {
      throw new SecureFileException("offset not page aligned");
    } else if (rang % 16 != 0) {
      throw new SecureFileException("Length not page aligned");
    } else if ((long) off + rang > physicalSize) {
      throw new SecureFileException(
          "expected length (" + rang + ") > file length (" + physicalSize + ")");
    }
    // The result is a copy, so changes to it do not reach the file; a range of 0 gives an empty
    // array.
    byte[] resultdata = new byte[rang];
    System.arraycopy(data, off, resultdata, 0, rang);
    return resultdata;
  }

  @Override
  public int hashCode() {
    // A null name hashes to 0, which is consistent with equals treating two null names as equal.
    if (this.fileName == null) {
      return 0;
    }
    return fileName.hashCode();

  }

  /**
   * writeData calls this right before it modifies the data array.
   */
  private synchronized void checkpoint() {
    // no-op
  }

  public final long getCounter() {
    return counter;
  }

  public final long getFileSize() {
    return fileSize;
  }

  public final byte getFileType() {
    return fileType;
  }

  public final FileId getFileName() {
    return fileName;
  }

  public final int getRfFlags() {
    return rfFlags;
  }

  /**
   * Decodes bit 0 of rfFlags as BLE and bit 1 as HCE; a value of 3 enables both.
   */
  public final RfInterfaces getRfInterfaces() {
    return new RfInterfaces((rfFlags & 1) == 1, (rfFlags & 2) == 2);
  }

  public final byte[] getKeyE() {
    return keyK2E.clone();
  }

  public final byte[] getKeyK2Ro() {
    return keyK2Ro.clone();
  }
  
  public final byte[] getKeyK2Rw() {
    return keyK2Rw.clone();
  }

  public final byte[] getKeyK2Wo() {
    return keyK2Wo.clone();
  }

  public final byte[] getKeyDeriveInfo() {
    return keyDeriveInfo.clone();
  }

  public final FileId getOwner() {
    return owner;
  }

  public final byte[] getPrecondition() {
    return precondition.clone();
  }

  public final byte[] getKeyRo() {
    return keyRo.clone();
  }

  public final byte[] getKeyRw() {
    return keyRw.clone();
  }
  
}
