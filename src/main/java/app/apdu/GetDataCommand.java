/*
 * Answers a request that names a 16-byte file id. The id is replaced by its linked file when one
 * resolves, access is checked, and the context moves to the file-selected state with that file's
 * name as its single ticket. Only small files of type 0 or 1 are answered, with the wrapped owner
 * bytes and a length-encoded size under response code 2. Every exception, including each
 * StatusException thrown inside the try, ends in the catch, which builds a three-byte error frame
 * and throws it in a StatusException.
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

public class GetDataCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
                          ConnectionContext ctx) throws StatusException {
        int ins = cmd[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream(16);
        byte[] idData = new byte[16];
        byte status = 1;

        try {
            checkSequence(17, ins, cmd.length);
            // The id is read from bytes 2 to 17, so a command shorter than 18 bytes makes
            // arraycopy throw, and the catch reports status 1.
            System.arraycopy(cmd, 2, idData, 0, 16);
            FileId fileId = new FileId(idData);

            FileId linked = resolveLinkedFile(fileId, ctxManager);
            FileId effectiveId = (linked != null) ? linked : fileId;

            SecureFile file = checkFileAccess(ctx, effectiveId, ctxManager, driver);
            FileId fileName = file.getFileName();
            byte fileType = file.getFileType();
            if (fileType != 0 && fileType != 1) {
                throw new StatusException((byte) 1);
            }

            // The timer, state and ticket are set before the small-file check, so a file that is
            // not small still leaves the context selected when status 1 is returned.
            ctx.startTimer();
            ctx.applyState(ContextState.eLC_State_file_selected);
            ctx.setSingleTicket(fileName);

            if (!file.isSmallFile()) {
                throw new StatusException((byte) 1);
            }
            // Only the low 16 bits of the size are kept: a size of 0x12345 is sent as 0x2345.
            int fsize = (int) (file.getFileSize() & 0x0000FFFF);
            byte[] keyinfo = file.getOwner().toBytes();
            byte[] keyWrap = CryptoHelper.wrap(0, keyinfo);
            byte[] fsizeWrap = CryptoHelper.encodeLength(1, fsize);
            // The first byte counts the bytes after it: response code, status 0, the wrapped owner
            // and the encoded size. write keeps only the low eight bits of the value.
            out.write((byte) (keyWrap.length + 2 + fsizeWrap.length));
            out.write(2);
            out.write(0);
            out.write(keyWrap);
            out.write(fsizeWrap);
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            // Error frame: length 2, response code 2, then the status; any exception that is not a
            // StatusException maps to status 1.
            out.write(2);
            out.write(2);
            out.write(status);
        }
        throw new StatusException((byte) 2, status, out.toByteArray());
    }
}
