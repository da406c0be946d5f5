/*
 * Writes an encrypted block into the selected file under response code 8. The transport unwraps
 * the data before the command MAC is checked. The file from the context's first ticket is then
 * opened, checked for access and bounds, and written between acquireAccess and releaseAccess on
 * ctxManager. The notifier hears of each successful write, and the reply is a three-byte frame
 * followed by a MAC. Every failure, including a refused access request, lands in the catch, which
 * releases access once it was requested and throws a StatusException with the error frame.
 */
package app.apdu;

import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import app.notify.Notifier;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileNotFoundException;

public class UpdateBinaryCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
            Notifier notifier, ConnectionContext ctx) throws StatusException {
        int ins = cmd[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream(10);
        byte status = 1;
        boolean accessRequested = false;

        try {
            checkRange(30, 238, ins, cmd.length);

            ContextState state = ctx.getState();
            // Only the read-write or write-only authenticated states may write; a cancelled
            // context reports -128 and any other state reports 4.
            if (state != ContextState.eLC_State_file_rw_authenticated
                    && state != ContextState.eLC_State_file_wo_authenticated) {
                if (ctx.isCancelled()) {
                    throw new StatusException((byte) -128);
                }
                throw new StatusException((byte) 4);
            }

            // The offset is bytes 2-5 via ByteCodec.decodeInt, the length is the unsigned byte 6,
            // and the encrypted data starts at byte 7.
            int offset = ByteCodec.decodeInt(Arrays.copyOfRange(cmd, 2, 6));
            int len = cmd[6] & 0xFF;
            // Lengths from 16 to 224 pass; checkEqualLength then compares len with the value in
            // byte 0 minus 14.
            if (len > 224 || len < 16) {
                throw new StatusException((byte) 3);
            }
            checkEqualLength(len, ins - 6 - 8);

            byte[] buf = new byte[len];
            System.arraycopy(cmd, 7, buf, 0, len);
            // plain is what gets written, while the bounds check and the notification both use the
            // encrypted length len.
            byte[] plain = ctx.getTransport().unwrapMessage(buf);

            if (!verifyMac(ctx.getTransport(), cmd)) {
                throw new StatusException((byte) 1);
            }

            ctx.startTimer();

            FileId fileId = ctx.getFirstTicket();
            if (fileId == null) {
                throw new StatusException((byte) 1);
            }

            SecureFile file;
            try {
                file = driver.openFile(fileId, false);
            } catch (SecureFileNotFoundException e) {
                throw new StatusException((byte) 1);
            }

            if (!checkAccess(file, ctxManager)) {
                throw new StatusException((byte) 1);
            }

            // Bounds are checked with len against the physical size before access is requested, so
            // a failure here needs no release.
            checkBufferLimits(len, offset, file.getPhysicalSize());

            // Access is taken just before the write. The success path releases it after the MAC is
            // built, and the catch block calls releaseAccess on any failure once access is asked
            // for, which also clears the pending flag of a failed attempt.
            accessRequested = true;
            if (!ctxManager.acquireAccess()) {
                throw new StatusException((byte) 1);
            }

            driver.writeFileData(file, offset, plain);

            if (notifier != null) {
                // The notifier receives len, the length of the encrypted block, as the update
                // size.
                notifier.notifyFileUpdate(file.getFileName(), file.getFileType(),
                        file.isOwnerMatches(), ctx.getConnectionType(),
                        ctx.getSessionId(), offset, len);
            }

            // Success frame: length 10 counts the code, status 0 and the eight-byte MAC that
            // finishMac builds over these bytes.
            out.write(10);
            out.write(8);
            out.write(0);
            out.write(finishMac(ctx.getTransport(), out));

            ctxManager.releaseAccess();
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            if (accessRequested) {
                ctxManager.releaseAccess();
            }
            out.write(2);
            out.write(8);
            out.write(status);
        }
        throw new StatusException((byte) 8, status, out.toByteArray());
    }
}
