/*
 * Validates APDU command parameters and file access, reporting each rejection as a StatusException
 * that carries a status byte. checkFileAccess loads the file from the ReaderDriver, asks
 * checkAccess whether the ContextManager allows its owner, and then matches the file's RF
 * interfaces to the connection type. The length and offset checks are separate guards on sizes and
 * positions within a file. verifyMac and finishMac both call SecureChannel.computeMac, which
 * advances the channel's MAC chain, so they must run in the same message order as the peer.
 */
package app.apdu;

import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.connection.ConnectionInfo;
import app.connection.ConnectionType;
import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import sdk.model.RfInterfaces;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileException;

class ApduValidator {
    /**
     * Returns the file only if it loads, its owner's connection is allowed and it supports the
     * current transport; each of those failures gives status -128, and a connection type other
     * than BLE or HCE gives status 1.
     */
    SecureFile checkFileAccess(
            final ConnectionContext connectionContext,
            final FileId idReq, final ContextManager contextManager, final ReaderDriver reader)
            throws StatusException {
        try {
            SecureFile file;
            try {
                file = reader.getFile(idReq, false);
            } catch (SecureFileException e) {
                throw new StatusException((byte) -128);
            }
            if (!checkAccess(file, contextManager)) {
                throw new StatusException((byte) -128);
            }
            RfInterfaces ifNeeded = file.getRfInterfaces();
            if (connectionContext.getConnectionType() == ConnectionType.BLE) {
                if (!ifNeeded.isBle()) {
                    throw new StatusException((byte) -128);
                }
            } else if (connectionContext.getConnectionType() == ConnectionType.HCE) {
                if (!ifNeeded.isHce()) {
                    throw new StatusException((byte) -128);
                }
            } else {
                throw new StatusException((byte) 1);
            }
            return file;
        } catch (Exception e) {
            if (e instanceof StatusException)
                throw new StatusException(((StatusException) e).getStatus());

            throw new StatusException((byte) 1);
        }
    }

    /**
     * An all-empty id resolves to the active connection's file, and an id whose file part alone is
     * empty resolves through its project id via findByTicket; any other id returns null. A missing
     * connection in either lookup gives status -128.
     */
    FileId resolveLinkedFile(FileId oldFileId, ContextManager contextManager) throws StatusException {
        try {
            FileId fileId = null;
            if (ByteCodec.isEmpty(oldFileId.toBytes())) {
                ConnectionInfo info = contextManager.findActive();
                if (info == null) {
                    throw new StatusException((byte) -128);
                }
                fileId = info.getFileId();
            } else if (ByteCodec.isEmpty(oldFileId.getFileId())) {
                ConnectionInfo info = contextManager.findByTicket(oldFileId.getProjectId());
                if (info == null) {
                    throw new StatusException((byte) -128);
                }
                fileId = info.getFileId();
            }
            return fileId;
        }
        catch (Exception e) {
            if (e instanceof StatusException)
                throw new StatusException(((StatusException) e).getStatus());

            throw new StatusException((byte) 1);
        }
    }

    /**
     * Rounds length up to the next multiple of 16 before comparing, so a length of 20 must match
     * 32 bytes of data, while 32 and 0 stay as they are; a mismatch gives status 3.
     */
    void checkPaddedLength(int length, int data_length) throws StatusException {
        if (length % 16 > 0)
            length += 16 - (length % 16);
        checkEqualLength(length, data_length);
    }

    void checkEqualLength(int should, int actual) throws StatusException  {
        if (should != actual) {
            throw new StatusException((byte) 3);
        }
    }

    /**
     * Allows only a single-step access at the position p1: for p1 = 3 the offset must be 3 and
     * offsetNextMax 4, otherwise status 2.
     */
    void checkSequence(int p1, int offset, int offsetNextMax) throws StatusException {
        // Check place in file
        if (offset != p1) {
            throw new StatusException((byte) 2);
        }
        if (offset + 1 != offsetNextMax) {
            throw new StatusException((byte) 2);
        }
    }

    /**
     * Same single-step rule as checkSequence, but the offset may be anywhere in the inclusive
     * range min..max.
     */
    void checkRange(int min, int max, int offset, int offsetNextMax) throws StatusException {
        if (offset < min || offset > max) {
            throw new StatusException((byte) 2);
        }
        if (offset + 1 != offsetNextMax) {
            throw new StatusException((byte) 2);
        }
    }

    /**
     * Allowed lengths are multiples of 16 from 16 to 224, and the offset must be a non-negative
     * multiple of 16; any violation gives status 3.
     */
    void checkBufferLimits(int length, int offset, long offsetNextMax) throws StatusException {
        // Apdu buffer overflow check
        if (length < 16 || length > 230 - 6) {
            throw new StatusException((byte) 3);
        }
        if (offset < 0 || offset % 16 != 0) {
            throw new StatusException((byte) 3);
        }
        if ((length % 16) != 0) {
            throw new StatusException((byte) 3);
        }
        // The sum is taken in long so that offset plus length cannot overflow int; for offset 32
        // and length 48 the end is 80, which passes only if offsetNextMax is at least 80.
        if (((long) offset + length) > offsetNextMax) {
            throw new StatusException((byte) 3);
        }
    }

    /**
     * The last 8 bytes of inData are the sent MAC and the bytes before them are MACed. Input of 8
     * bytes or fewer returns false before the channel is checked. For 24 bytes, bytes 0 to 15 are
     * MACed and the result is compared with bytes 16 to 23.
     */
    boolean verifyMac(SecureChannel secureChannel, final byte[] inData) throws StatusException {
        ByteBuffer buffer = ByteBuffer.wrap(inData);
        byte[] sentMac = new byte[8];
        int usedLength = inData.length - sentMac.length;
        if (usedLength < 1) {
            return false;
        }

        if (secureChannel != null) {
            // The MAC chain advances here even when the comparison below fails.
            byte[] calcMac = secureChannel.computeMac(inData, usedLength);

            ((Buffer) buffer).position(usedLength);
            buffer.get(sentMac, 0, sentMac.length);

            if (!Arrays.equals(calcMac, sentMac)) {
                return false;
            }
        } else {
            throw new StatusException((byte) 1);
        }
        return true;
    }

    /**
     * Looks up the connection of the file's owner, or of the file's own name when the owner
     * matches, and returns its isAllowed flag. An unknown connection gives false, and a
     * non-matching owner with no owner id gives status 1.
     */
    boolean checkAccess(SecureFile file, ContextManager contextManager) throws StatusException {
        try {
            FileId fileId;
            if (!file.isOwnerMatches()) {
                fileId = file.getOwner();
                if (fileId == null) {
                    throw new StatusException((byte) 1);
                }
            } else {
                fileId = file.getFileName();
            }

            ConnectionInfo info = contextManager.getConnectionInfo(fileId);
            if (info == null) {
                return false;
            }
            return info.isAllowed();
        }
        catch (Exception e) {
            if (e instanceof StatusException)
                throw new StatusException(((StatusException) e).getStatus());

            throw new StatusException((byte) 1);
        }
    }

    /**
     * MACs the whole stream and returns the 8-byte result, which also advances the MAC chain.
     */
    byte[] finishMac(SecureChannel secureChannel, ByteArrayOutputStream stream) throws StatusException {
        if (secureChannel == null) {
            throw new StatusException((byte) 1);
        }
        return secureChannel.computeMac(stream.toByteArray(), stream.size());
    }
}
