/*
 * Selects a file by its 16-byte id, following a linked file when one resolves, and returns its
 * metadata wrapped by CryptoHelper under response code 6. After the access check, the context
 * enters the file-selected state and holds the file's name as its single ticket. Small files get a
 * 15-byte block wrapped with tag 1 and a two-byte size; other files get a 17-byte block with tag 2
 * and a four-byte size. Any failure comes back as a three-byte error frame inside a thrown
 * StatusException.
 */
package app.apdu;

import app.bridge.CryptoHelper;
import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import java.io.ByteArrayOutputStream;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;

public class SelectFileCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
            ConnectionContext ctx) throws StatusException {
        int ins = cmd[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] idData = new byte[16];
        byte status = 1;

        try {
            checkSequence(17, ins, cmd.length);
            ctx.startTimer();

            // Bytes 2-17 are the id; a command shorter than 18 bytes makes arraycopy throw, and
            // the catch reports status 1.
            System.arraycopy(cmd, 2, idData, 0, 16);
            FileId fileId = new FileId(idData);

            FileId linked = resolveLinkedFile(fileId, ctxManager);
            FileId effectiveId = (linked != null) ? linked : fileId;

            SecureFile file = checkFileAccess(ctx, effectiveId, ctxManager, driver);
            FileId fileName = file.getFileName();
            byte fileType = file.getFileType();

            // Only a resolved link limits the type. A directly named file of any type is selected,
            // but a linked one needs a type of 2 or below.
            if (linked != null && fileType > 2) {
                throw new StatusException((byte) 1);
            }

            ctx.applyState(ContextState.eLC_State_file_selected);
            ctx.setSingleTicket(fileName);

            boolean small = file.isSmallFile();
            long fsize = file.getFileSize();
            // copyOf makes the owner field exactly four bytes, padded with zeros or cut.
            byte[] uid = java.util.Arrays.copyOf(file.getOwner().toBytes(), 4);
            byte[] meta = new byte[15];
            byte[] metaBig = new byte[17];
            byte[] k2ro = file.getKeyK2Ro();
            byte[] k2rw = file.getKeyK2Rw();
            byte[] k2wo = file.getKeyK2Wo();
            byte[] k3te = file.getKeyE();

            // small files carry a 2-byte size, others a 4-byte size
            byte[] envelope;
            if (small) {
                System.arraycopy(uid, 0, meta, 0, uid.length);
                System.arraycopy(k2ro, 0, meta, 4, 2);
                System.arraycopy(k2rw, 0, meta, 6, 2);
                System.arraycopy(k2wo, 0, meta, 8, 2);
                System.arraycopy(k3te, 0, meta, 10, 2);
                // Only the low 16 bits of the size are stored: 0x0102 gives 01 02, and 0x10102
                // also gives 01 02.
                meta[12] = (byte) ((fsize >> 8) & 0xFF);
                meta[13] = (byte) (fsize & 0xFF);
                meta[14] = fileType;
                envelope = CryptoHelper.wrap(1, meta);
            } else {
                System.arraycopy(uid, 0, metaBig, 0, uid.length);
                System.arraycopy(k2ro, 0, metaBig, 4, 2);
                System.arraycopy(k2rw, 0, metaBig, 6, 2);
                System.arraycopy(k2wo, 0, metaBig, 8, 2);
                System.arraycopy(k3te, 0, metaBig, 10, 2);
                // Big-endian four bytes: 0x00012345 gives 00 01 23 45.
                metaBig[12] = (byte) ((fsize >> 24) & 0xFF);
                metaBig[13] = (byte) ((fsize >> 16) & 0xFF);
                metaBig[14] = (byte) ((fsize >> 8) & 0xFF);
                metaBig[15] = (byte) (fsize & 0xFF);
                metaBig[16] = fileType;
                envelope = CryptoHelper.wrap(2, metaBig);
            }
            // The length byte counts the code, the status and the envelope that follow.
            out.write((byte) (envelope.length + 2));
            out.write(6);
            out.write(0);
            out.write(envelope);
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            out.write(2);
            out.write(6);
            out.write(status);
        }
        throw new StatusException((byte) 6, status, out.toByteArray());
    }
}
