/*
 * Runs one encrypted sub-command inside an authenticated file session and returns an encrypted,
 * MACed reply under response code 9. The request body is unwrapped by the context's transport,
 * then the command MAC is checked, and the first plain byte picks the sub-command. Sub-commands 1,
 * 2 and 3 fill a buffer held in the context in chunks: 1 starts it, 2 appends, and 3 appends and
 * hands the whole buffer to the notifier for verification. Sub-command 0 forwards raw bytes to the
 * notifier and returns whatever the context has queued.
 */
package app.apdu;

import app.bridge.LcTypes.ContextState;
import app.bridge.StatusException;
import app.controller.ConnectionContext;
import app.connection.PayloadType;
import app.notify.Notifier;
import java.io.ByteArrayOutputStream;

public class ProcessSecureCommand extends ApduValidator {

    public byte[] execute(byte[] cmd, Notifier notifier, ConnectionContext ctx)
            throws StatusException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(219);
        int ins = cmd[0] & 0xFF;
        byte status = 1;

        try {
            ContextState state = ctx.getState();
            // Any of the three authenticated states is accepted; otherwise a cancelled context
            // reports -127 and any other state reports 1.
            if (state != ContextState.eLC_State_file_rw_authenticated
                    && state != ContextState.eLC_State_file_ro_authenticated
                    && state != ContextState.eLC_State_file_wo_authenticated) {
                if (ctx.isCancelled()) {
                    throw new StatusException((byte) -127);
                }
                throw new StatusException((byte) 1);
            }
            if (ctx.getTransport() == null) {
                throw new StatusException((byte) 1);
            }

            checkRange(25, 233, ins, cmd.length);

            // The body skips the two leading bytes and the last eight. For example, a 25-byte
            // command gives a 15-byte body, which the check below rejects.
            int dlen = cmd.length - 10;
            byte[] requestData = new byte[dlen];
            System.arraycopy(cmd, 2, requestData, 0, dlen);
            if (requestData.length < 16) {
                throw new StatusException((byte) 1);
            }

            // The body is unwrapped before verifyMac runs over the whole command; from here on,
            // data is the plain form.
            byte[] data = ctx.getTransport().unwrapMessage(requestData);

            if (!verifyMac(ctx.getTransport(), cmd)) {
                throw new StatusException((byte) 1);
            }

            ctx.startTimer();

            byte[] resp = new byte[0];
            short respLen = 0;
            byte rc = 0;

            // Each branch reads a length from data[1] and copies that many bytes from data[2]; if
            // the plain data is shorter, arraycopy throws and the catch reports status 1.
            byte subCmd = data[0];
            switch (subCmd) {
                case 1:
                    // The flag is set before the length check, so a first chunk rejected for
                    // exceeding 210 bytes still leaves sub-commands 2 and 3 allowed.
                    ctx.setTag1Complete(true);
                    int tlen = data[1] & 0xFF;
                    if (tlen > 210) {
                        throw new StatusException((byte) 3);
                    }
                    byte[] tagData = new byte[tlen];
                    System.arraycopy(data, 2, tagData, 0, tlen);
                    // Clearing here makes sub-command 1 always restart the buffer, dropping chunks
                    // left from an unfinished earlier run.
                    ctx.clearTag1();

                    ctx.writeTag1(tagData);
                    break;

                case 2:
                    // Sub-commands 2 and 3 are accepted only after a sub-command 1 has set the
                    // flag.
                    if (!ctx.isTag1Complete()) {
                        throw new StatusException((byte) 1);
                    }
                    int tlen2 = data[1] & 0xFF;
                    if (tlen2 > 210) {
                        throw new StatusException((byte) 3);
                    }
                    byte[] tagData2 = new byte[tlen2];
                    System.arraycopy(data, 2, tagData2, 0, tlen2);
                    ctx.writeTag1(tagData2);
                    break;

                case 3:
                    if (!ctx.isTag1Complete()) {
                        throw new StatusException((byte) 1);
                    }
                    int tlen3 = data[1] & 0xFF;
                    if (tlen3 > 210) {
                        throw new StatusException((byte) 3);
                    }
                    byte[] tagData3 = new byte[tlen3];
                    System.arraycopy(data, 2, tagData3, 0, tlen3);
                    ctx.writeTag1(tagData3);
                    byte[] context = ctx.getTag1Bytes();

                    if (notifier == null) {
                        throw new StatusException((byte) 1);
                    }
                    // The notifier gets the full buffer together with the connection type, the
                    // selected file and the session id.
                    boolean result = notifier.verifyResponse(context, ctx.getConnectionType(), ctx.getFirstTicket(), ctx.getSessionId());

                    if (result) {
                        rc = 0;
                        // Only a positive verification resets the flag and the buffer; after a
                        // negative one both stay, so more chunks can still be appended.
                        ctx.setTag1Complete(false);
                        ctx.clearTag1();
                    } else {
                        throw new StatusException((byte) 1);
                    }
                    break;

                case 0:
                    rc = 0;
                    int rlen = data[1] & 0xFF;
                    if (rlen > 0) {
                        if (rlen > 200) {
                            throw new StatusException((byte) 3);
                        }
                        // rlen plus the two header bytes is checked against the body length before
                        // anything is cleared or sent.
                        checkPaddedLength(rlen + 2, dlen);
                        // The raw queues are emptied only when there is data to forward; with rlen
                        // 0 they are left alone, and the poll below may return older entries.
                        ctx.clearRawQueues();

                        byte[] rawIn = new byte[rlen];
                        System.arraycopy(data, 2, rawIn, 0, rlen);

                        if (notifier != null) {
                            notifier.notifyData(rawIn, ctx.getConnectionType(), ctx.getSessionId());
                        }
                    }
                    resp = ctx.pollRaw();
                    if (resp.length == 0) {
                        // what the SDK sent the reader (sendLcMessage)
                        resp = ctx.pollPayload(PayloadType.ENCRYPTED_MACED_FILE_KEYS);
                    }
                    respLen = (short) resp.length;
                    if (respLen == 0) {
                        // nothing queued to return
                        rc = (byte) -128;
                    }
                    break;

                default:
                    throw new StatusException((byte) 3);
            }

            // sub-command, length and data, zero-padded to the 16-byte cipher block size
            ByteArrayOutputStream rstream = new ByteArrayOutputStream(resp.length + 2);
            rstream.write(subCmd);
            // write stores only the low eight bits of the short respLen.
            rstream.write(respLen);
            rstream.write(resp);
            int rPadLen = respLen + 2;
            if (rPadLen % 16 != 0) {
                // Example: 20 bytes of data give an rPadLen of 22, rounded up to 32, so ten zero
                // bytes follow; 30 bytes of data give 32 and need none.
                int padded = 16 - rPadLen % 16 + rPadLen;
                for (int i = 0; i < (padded - rPadLen); i++) {
                    rstream.write(0x00);
                }
            }

            resp = rstream.toByteArray();

            // The stream always holds at least the two header bytes, so the body is always
            // wrapped.
            if (rstream.size() > 0) {
                resp = ctx.getTransport().wrapMessage(resp);
            }

            // The length byte counts the code, rc, the wrapped body and eight bytes for the MAC.
            out.write(resp.length + 2 + 8);
            out.write(9);
            out.write(rc);
            out.write(resp);
            // finishMac works over out as built so far, so it has to come after every other byte
            // of the frame.
            out.write(finishMac(ctx.getTransport(), out));
            return out.toByteArray();

        } catch (Exception e) {
            status = e instanceof StatusException ? ((StatusException) e).getStatus() : 1;
            // Error frame for this command: length 3, code 9, the status and a trailing zero.
            out.write(3);
            out.write(9);
            out.write(status);
            out.write(0);
        }
        throw new StatusException((byte) 9, status, out.toByteArray());
    }
}
