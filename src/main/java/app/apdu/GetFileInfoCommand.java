/*
 * Resolves a 16-byte file id the same way a selection does. A linked file replaces the id when one
 * resolves, access is checked, and the context is set to file-selected with the file's name as its
 * single ticket. The reply under response code 11 is a fixed 17-byte metadata block followed by
 * the file name bytes. Unlike the select command, every file type and size is answered, and the
 * size always takes four bytes. Failures go through the catch and are thrown as a StatusException
 * carrying a three-byte error frame.
 */
package app.apdu;

import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import java.io.ByteArrayOutputStream;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;

/**
 * Selects a file and returns its metadata with a 4-byte size, followed by its name.
 */
public class GetFileInfoCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
            ConnectionContext ctx) throws StatusException {
        int ins = cmd[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] idData = new byte[16];
        byte status = 1;

        try {
            checkSequence(17, ins, cmd.length);
            // The timer starts as soon as the sequence check passes, before the id is resolved or
            // access is checked.
            ctx.startTimer();

            System.arraycopy(cmd, 2, idData, 0, 16);
            FileId fileId = new FileId(idData);

            FileId linked = resolveLinkedFile(fileId, ctxManager);
            FileId effectiveId = (linked != null) ? linked : fileId;

            SecureFile file = checkFileAccess(ctx, effectiveId, ctxManager, driver);
            FileId fileName = file.getFileName();
            byte fileType = file.getFileType();

            ctx.applyState(ContextState.eLC_State_file_selected);
            ctx.setSingleTicket(fileName);

            long fsize = file.getFileSize();
            // copyOf pads with zeros or cuts, so the owner field is always four bytes whatever the
            // owner's length.
            byte[] uid = java.util.Arrays.copyOf(file.getOwner().toBytes(), 4);
            // Layout: owner at 0-3, the four two-byte keys at 4, 6, 8 and 10, the big-endian size
            // at 12-15 and the file type at 16. A key array shorter than two bytes makes arraycopy
            // throw, which is reported as status 1.
            byte[] metaBig = new byte[17];
            byte[] k2ro = file.getKeyK2Ro();
            byte[] k2rw = file.getKeyK2Rw();
            byte[] k2wo = file.getKeyK2Wo();
            byte[] k3te = file.getKeyE();

            System.arraycopy(uid, 0, metaBig, 0, uid.length);
            System.arraycopy(k2ro, 0, metaBig, 4, 2);
            System.arraycopy(k2rw, 0, metaBig, 6, 2);
            System.arraycopy(k2wo, 0, metaBig, 8, 2);
            System.arraycopy(k3te, 0, metaBig, 10, 2);
            // Example: a size of 0x00012345 is stored as 00 01 23 45; bits above 32 are dropped.
            metaBig[12] = (byte) ((fsize >> 24) & 0xFF);
            metaBig[13] = (byte) ((fsize >> 16) & 0xFF);
            metaBig[14] = (byte) ((fsize >> 8) & 0xFF);
            metaBig[15] = (byte) (fsize & 0xFF);
            metaBig[16] = fileType;
            byte[] metaBytes = metaBig;

            byte[] nameBytes = fileName.toBytes();
            // The length byte counts the code, status, metadata and name that follow, so it is 19
            // plus the name length, cut to eight bits by write.
            out.write((byte) (metaBytes.length + 2 + nameBytes.length));
            out.write(11);
            out.write(0);
            out.write(metaBytes);
            out.write(nameBytes);
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            out.write(2);
            out.write(11);
            out.write(status);
        }
        throw new StatusException((byte) 11, status, out.toByteArray());
    }
}
