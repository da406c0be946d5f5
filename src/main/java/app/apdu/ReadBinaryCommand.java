/*
 * Returns an aligned block of the file selected earlier in the session, wrapped by the transport,
 * under response code 10. The request MAC is checked right after the state test, before the ticket
 * and file are used. Offset and length come from the command; both must be multiples of 16 and fit
 * inside the file's physical size, and the driver must return exactly the requested count. Errors
 * become a four-byte error frame thrown in a StatusException.
 */
package app.apdu;

import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.controller.ContextManager;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import push.bridge.ByteCodec;
import sdk.model.FileId;
import securefile.ReaderDriver;
import securefile.SecureFile;
import securefile.SecureFileException;
import securefile.SecureFileNotFoundException;

/**
 * Reads a block of the selected file. The request carries a MAC; the response
 * returns the data encrypted and ends with a MAC.
 */
public class ReadBinaryCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, ReaderDriver driver, ContextManager ctxManager,
            ConnectionContext ctx) throws StatusException {
        int ins = cmd[0] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream(201);
        byte status = 1;

        try {
            checkSequence(14, ins, cmd.length);

            ContextState state = ctx.getState();
            // The read-only and read-write authenticated states allow reading. A cancelled
            // context reports -128 instead of 4.
            if (state != ContextState.eLC_State_file_ro_authenticated
                    && state != ContextState.eLC_State_file_rw_authenticated) {
                if (ctx.isCancelled()) {
                    throw new StatusException((byte) -128);
                }
                throw new StatusException((byte) 4);
            }

            if (!verifyMac(ctx.getTransport(), cmd)) {
                throw new StatusException((byte) 1);
            }

            ctx.startTimer();

            // The first ticket is the file set by an earlier selection; without one, the read
            // fails with status 1.
            FileId fileId = ctx.getFirstTicket();
            if (fileId == null) {
                throw new StatusException((byte) 1);
            }

            SecureFile file;
            try {
                file = driver.openFile(fileId, false);
            } catch (SecureFileNotFoundException e) {
                // A file that no longer exists maps to status 1 rather than escaping as its own
                // exception type.
                throw new StatusException((byte) 1);
            }
            if (!checkAccess(file, ctxManager)) {
                throw new StatusException((byte) 1);
            }

            // The offset is bytes 2-5 decoded by ByteCodec.decodeInt. The length is the unsigned
            // byte 6, so 0-255 before the checks.
            int offset = ByteCodec.decodeInt(Arrays.copyOfRange(cmd, 2, 6));
            int len = cmd[6] & 0xFF;
            // Accepted lengths are 16, 32 and so on up to 224. For example, offset 32 with length
            // 48 needs a physical size of at least 80.
            if (offset < 0 || offset % 16 != 0) {
                throw new StatusException((byte) 3);
            }
            if (len == 0) {
                throw new StatusException((byte) 3);
            }
            if (len % 16 != 0) {
                throw new StatusException((byte) 3);
            }
            if (len > 224) {
                throw new StatusException((byte) 3);
            }
            // The sum is done in long, so an offset near Integer.MAX_VALUE plus len cannot wrap to
            // a negative value and pass.
            if (((long) offset + len) > file.getPhysicalSize()) {
                throw new StatusException((byte) 3);
            }

            byte[] rawResp;
            try {
                rawResp = driver.readFileData(file, offset, len);
            } catch (SecureFileException e) {
                throw new StatusException((byte) 1);
            }
            int rawLen = rawResp.length;
            // A short read is treated as a failure instead of returning fewer bytes.
            if (rawLen != len) {
                throw new StatusException((byte) 1);
            }

            // pad the plain data to the 16-byte cipher block size
            ByteArrayOutputStream padStream = new ByteArrayOutputStream(rawLen);
            padStream.write(rawResp);
            int paddedLen = rawLen;
            // Because len is a non-zero multiple of 16 and rawLen equals len, no zero bytes are
            // added here and paddedLen equals rawLen.
            if (rawLen % 16 != 0) {
                paddedLen = 16 - rawLen % 16 + rawLen;
                for (int i = 0; i < (paddedLen - rawLen); i++) {
                    padStream.write(0x00);
                }
            }
            // padStream holds at least 16 bytes at this point, so the empty-array branch is not
            // reached.
            byte[] encData = padStream.size() > 0 ? ctx.getTransport().wrapMessage(padStream.toByteArray()) : new byte[0];

            // The length byte is rawLen plus code, status and the padded-length byte, plus eight
            // for the MAC; with 224 bytes it is 235.
            out.write((byte) (rawLen + 3 + 8));
            out.write(10);
            out.write(0);
            out.write(paddedLen);
            out.write(encData);
            // finishMac covers every byte written to out before it.
            out.write(finishMac(ctx.getTransport(), out));
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            // Error frame: length 3, code 10, the status and a trailing zero.
            out.write(3);
            out.write(10);
            out.write(status);
            out.write(0);
        }
        throw new StatusException((byte) 10, status, out.toByteArray());
    }
}
