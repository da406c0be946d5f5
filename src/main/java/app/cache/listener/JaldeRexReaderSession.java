/*
 * Presents a secure element connection as a reader session. The constructor selects an application
 * on the connection and then marks the session active. `process` forwards each APDU command to the
 * connection, and `close` releases the connection. A session is usable only while both the active
 * flag and the connection's own open state are true.
 */
package app.cache.listener;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;

import java.io.IOException;

import wg.b_2;
import wg.c_2;

public class JaldeRexReaderSession implements ReaderSession {

    /**
     * This session owns the connection, so `close` closes it.
     */
    private final SecureElementConnection connection;
    private boolean sessionActive;

    private static final b_2 LOG = c_2.i(JaldeRexReaderSession.class);

    /**
     * Creates a session and selects the given application on the connection.
     *
     * @param channel connection to the SE.
     * @param aid     AID of the application to select.
     * @throws IOException if selecting fails.
     */
    public JaldeRexReaderSession(SecureElementConnection channel, byte[] aid, boolean b) throws IOException {
        this.connection = channel;
        // Select runs before the flag is set. If it throws `IOException`, construction fails and
        // no session object exists.
        this.connection.select(aid, b);
        this.sessionActive = true;
    }

    @Override
    public void close() {
        if (sessionActive) {
            if (connection.isConnectionOpen()) {
                connection.close();
            }
            // The flag is cleared even when the connection was already closed, so later `close`
            // calls do nothing.
            sessionActive = false;
        }
    }

    @Override
    public boolean isSessionOpen() {
        return sessionActive
                && connection.isConnectionOpen();
    }

    private void ensureSessionOpen() {
        if (!isSessionOpen()) {
            // A closed session is reported by an unchecked exception, not by a status word.
            // `ensureSessionOpen` runs outside the try in `process`, so this exception reaches the
            // caller.
            throw new IllegalStateException(
                    StringDecoder.decode("",
                            (char) (TertiaryCharSeed.seed() ^ 0x4cdef9c3),
                            (char) (QuaternaryCharSeed.seed() ^ 0xba093e35),
                            (char) (TertiaryCharSeed.seed() ^ 0x4cdef9a0))
                    );
        }
    }


    @Override
    public ApduResult process(ApduCommand apdu) {
        ensureSessionOpen();
        try {
            return connection.send(apdu);
        } catch (Exception ex) {
            // Any failure inside `send` becomes a result carrying only the `UNKNOWN` status word.
            // Callers see a status rather than an exception.
            return new ApduResult(StatusWord.UNKNOWN.toBytes());
        }
    }
}
