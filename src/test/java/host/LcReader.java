package host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import sdk.model.FileId;

/** A reader's side of the LC protocol over HCE (app.bridge.LcTypes documents the messages). */
public final class LcReader {
    public static final byte[] INIT_VECTOR = "IDCONNECT INIT V".getBytes();

    private LcReader() {}

    public static byte[] aes(int mode, String transformation, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        if (iv == null) {
            cipher.init(mode, new SecretKeySpec(key, "AES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher.doFinal(data);
    }

    /** A reader's LC message in an APDU; the LC response without its 9000. */
    public static byte[] lc(NfcDevice reader, byte[] message) throws Exception {
        byte[] apdu = new byte[5 + message.length];
        apdu[0] = (byte) 0x80;
        apdu[4] = (byte) message.length;
        System.arraycopy(message, 0, apdu, 5, message.length);
        List<byte[]> responses = reader.send(apdu);
        assertEquals(1, responses.size());
        byte[] response = responses.get(0);
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, Arrays.copyOfRange(response, response.length - 2, response.length));
        return Arrays.copyOf(response, response.length - 2);
    }

    public static byte[] cbcMac(byte[] macKey, byte[] chain, byte[] data, int length) throws Exception {
        byte[] padded = Arrays.copyOf(data, (length + 15) / 16 * 16);
        Arrays.fill(padded, length, padded.length, (byte) 0);
        byte[] out = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", macKey, chain, padded);
        return Arrays.copyOfRange(out, out.length - 16, out.length);
    }

    public static byte[] selectFile(FileId fileId) throws Exception {
        byte[] select = new byte[18];
        select[0] = 17;
        select[1] = 6;
        System.arraycopy(fileId.toBytes(), 0, select, 2, 16);
        return select;
    }

    /**
     * GET CHALLENGE and AUTHENTICATE with the selected file's key of the given type (0 read-only,
     * 1 read-write): the session's MAC and AES keys; null when the phone refuses (a wrong key), or
     * with a wrong proof after checking the refusal.
     */
    public static byte[][] authenticate(NfcDevice reader, byte[] key, int keyType, boolean proveChallenge) throws Exception {
        byte[] challengeResponse = lc(reader, new byte[] {2, 5, (byte) keyType});
        byte[] challenge = aes(Cipher.DECRYPT_MODE, "AES/ECB/NoPadding", key, null, Arrays.copyOfRange(challengeResponse, 3, 19));
        if (!proveChallenge) {
            challenge[0] ^= 1;
        }
        byte[] readerKey = "reader's own key".getBytes();
        byte[] proof = new byte[32];
        System.arraycopy(readerKey, 0, proof, 0, 16);
        System.arraycopy(challenge, 0, proof, 16, 16);
        byte[] authenticate = new byte[34];
        authenticate[0] = 33;
        authenticate[1] = 7;
        System.arraycopy(aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", key, INIT_VECTOR, proof), 0, authenticate, 2, 32);
        byte[] authenticated = lc(reader, authenticate);
        if (proveChallenge && authenticated[2] != 0) {
            return null;
        }
        if (!proveChallenge) {
            assertArrayEquals(new byte[] {2, 7, (byte) 0x80}, authenticated);
            return null;
        }
        assertEquals(0, authenticated[2]);
        assertArrayEquals(aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, readerKey), Arrays.copyOfRange(authenticated, 3, 19));
        byte[] forMac = new byte[16];
        byte[] forEnc = new byte[16];
        byte[] ivC = "INITVECTOR KEY4C".getBytes();
        byte[] ivE = "INITVECTOR KEY4E".getBytes();
        for (int i = 0; i < 16; i++) {
            forMac[i] = (byte) (readerKey[i] ^ challenge[i] ^ ivC[i]);
            forEnc[i] = (byte) (readerKey[i] ^ challenge[i] ^ ivE[i]);
        }
        return new byte[][] {aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, forMac),
                aes(Cipher.ENCRYPT_MODE, "AES/ECB/NoPadding", key, null, forEnc)};
    }

    /** A MACed message of a fresh session: the encrypted 16 bytes for plain, then the MAC. */
    public static byte[] secured(int code, byte[] header, byte[] plain, byte[][] keys) throws Exception {
        return secured(code, header, plain, keys, INIT_VECTOR);
    }

    /** A MACed message whose encryption goes on from the session's chain. */
    private static byte[] secured(int code, byte[] header, byte[] plain, byte[][] keys, byte[] chain) throws Exception {
        byte[] message = new byte[2 + header.length + 16 + 8];
        message[0] = (byte) (message.length - 1);
        message[1] = (byte) code;
        System.arraycopy(header, 0, message, 2, header.length);
        byte[] encrypted = aes(Cipher.DECRYPT_MODE, "AES/CBC/NoPadding", keys[1], chain, plain);
        System.arraycopy(encrypted, 0, message, 2 + header.length, 16);
        byte[] mac = cbcMac(keys[0], plain, message, message.length - 8);
        System.arraycopy(mac, 0, message, message.length - 8, 8);
        return message;
    }

    /**
     * PROCESS SECURE sub-commands (one block each) in a fresh session: the last reply's status
     * byte, then its decrypted body (sub-command, length, data); an error response as it came.
     */
    public static byte[] processSecure(NfcDevice reader, byte[][] keys, byte[]... plains) throws Exception {
        byte[] chain = INIT_VECTOR;
        byte[] answer = null;
        for (byte[] plain : plains) {
            byte[] message = secured(9, new byte[0], plain, keys, chain);
            byte[] reply = lc(reader, message);
            if (reply.length < 3 + 16 + 8) {
                return reply;
            }
            byte[] macChain = cbcMac(keys[0], plain, message, message.length - 8);
            byte[] body = aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", keys[1], macChain, Arrays.copyOfRange(reply, 3, reply.length - 8));
            chain = cbcMac(keys[0], Arrays.copyOfRange(body, body.length - 16, body.length), reply, reply.length - 8);
            answer = new byte[1 + 2 + (body[1] & 0xFF)];
            answer[0] = reply[2];
            System.arraycopy(body, 0, answer, 1, answer.length - 1);
        }
        return answer;
    }

    /** READ BINARY of 16 bytes at 0 in a fresh session: the decrypted data; an error response as it came. */
    public static byte[] readBinary(NfcDevice reader, byte[][] keys) throws Exception {
        byte[] read = new byte[] {14, 10, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] chain = cbcMac(keys[0], INIT_VECTOR, read, 7);
        System.arraycopy(chain, 0, read, 7, 8);
        byte[] data = lc(reader, read);
        if (data.length < 20) {
            return data;
        }
        return aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", keys[1], chain, Arrays.copyOfRange(data, 4, 20));
    }
}
