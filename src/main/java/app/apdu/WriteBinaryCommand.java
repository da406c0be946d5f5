/*
 * Writes a block into the selected file under response code 4, taking the data exactly as it
 * appears in the command, with no unwrapping. The checks run in order: state, then the command
 * MAC, then the first ticket, file and access, then bounds and length. The write runs between
 * acquireAccess and releaseAccess, and the notifier hears of each successful write. Status codes
 * differ from the update command: -126 for cancellation, -128 for a bad MAC, and -127 for a
 * missing ticket, a missing file or denied access.
 */
package app.apdu;

import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.notify.Notifier;
import java.io.ByteArrayOutputStream;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileNotFoundException;

public class WriteBinaryCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
                          Notifier notifier, ConnectionContext ctx) throws StatusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(10);
        int ins = cmd[0] & 0xFF;
        byte status = 1;
        boolean accessRequested = false;

        try {
            checkRange(28, 236, ins, cmd.length);

            ContextState state = ctx.getState();
            if (state != ContextState.eLC_State_file_rw_authenticated
                    && state != ContextState.eLC_State_file_wo_authenticated) {
                       if (ctx.isCancelled()) {
                           throw new StatusException((byte) -126);
                       }
                       throw new StatusException((byte) 4);
            }

            if (!verifyMac(ctx.getTransport(), cmd)) {
                throw new StatusException((byte) -128);
            }

            ctx.startTimer();

            FileId fileId = ctx.getFirstTicket();
            if (fileId == null) {
                throw new StatusException((byte) -127);
            }

            SecureFile file;
            try {
                file = driver.openFile(fileId, false);
            } catch (SecureFileNotFoundException e) {
                throw new StatusException((byte) -127);
            }

            if (!checkAccess(file, ctxManager)) {
                throw new StatusException((byte) -127);
            }

            // The offset is two bytes, big-endian: 0x01 0x20 give 288, so it is at most 65535. The
            // length is the unsigned byte 4.
            int offset = ((cmd[2] & 0xFF) << 8) | (cmd[3] & 0xFF);
            int len = cmd[4] & 0xFF;

            // Bounds are checked before the length match, so an out-of-range request fails there
            // even when its declared length is also inconsistent.
            checkBufferLimits(len, offset, file.getPhysicalSize());

            // The declared length must equal byte 0 minus 12, and the data is taken from byte 5
            // onward.
            checkEqualLength(len, ins - 4 - 8);
            byte[] plain = new byte[len];
            System.arraycopy(cmd, 5, plain, 0, len);

            // Access is taken just before the write. The success path releases it after the MAC is
            // built, and the catch block calls releaseAccess on any failure once access is asked
            // for, which also clears the pending flag of a failed attempt.
            accessRequested = true;
            if (!ctxManager.acquireAccess()) {
                throw new StatusException((byte) 1);
            }

            // plain is written as copied from the command; nothing in this method decrypts it.
            driver.writeFileData(file, offset, plain);

            if (notifier != null) {
                notifier.notifyFileUpdate(file.getFileName(), file.getFileType(),
                        file.isOwnerMatches(), ctx.getConnectionType(),
                        ctx.getSessionId(), offset, len);
            }

            // Success frame: length 10 counts code 4, status 0 and the eight-byte MAC that
            // finishMac builds over these bytes.
            out.write(10);
            out.write(4);
            out.write(0);
            out.write(finishMac(ctx.getTransport(), out));

            ctxManager.releaseAccess();
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            if (accessRequested) {
                ctxManager.releaseAccess();
            }
            // Error frame: length 2, code 4 and the status; unlike the success frame, it carries
            // no MAC.
            out.write(2);
            out.write(4);
            out.write(status);
        }
        throw new StatusException((byte) 4, status, out.toByteArray());
    }
}
