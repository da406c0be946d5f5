/*
 * Runs a challenge-response handshake and then protects messages with CBC operations and a running
 * MAC that share one chaining value. beginChallenge must come before verifyResponse, which checks
 * the peer's echo of the challenge, derives session keys and seeds the chain from the initial
 * vector. computeMac, wrapMessage and unwrapMessage each replace macChain, so both ends must
 * process the same messages in the same order. reset returns the channel to the unauthenticated
 * state.
 */
package app.apdu;

import app.bridge.StatusException;
import crypto.CryptoEngine;
import crypto.CryptoEngineException;
import java.nio.charset.Charset;
import java.util.Arrays;

public class SecureChannel {
    private byte[] initVector;

    private byte[] keyIvC;
    private byte[] keyIvE;
    private byte[] challenge;
    /**
     * Current 16-byte chaining value, used by the MAC and CBC calls and replaced after each of
     * them.
     */
    private byte[] macChain;
    private CryptoEngine cipher;
    private ChannelState state;

    private enum ChannelState {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }

    public SecureChannel() throws CryptoEngineException {
        initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        keyIvC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
        keyIvE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
        cipher = new CryptoEngine();
        state = ChannelState.eCS_file_not_authenticated;
    }

    /**
     * Zero-fills the challenge and chain arrays in place rather than dropping them, and clears the
     * cipher so that a new handshake starts from beginChallenge.
     */
    public void reset() {
        initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        state = ChannelState.eCS_file_not_authenticated;

        if (challenge != null) { Arrays.fill(challenge, (byte) 0);}
        if (macChain != null) {Arrays.fill(macChain, (byte) 0);}

        cipher.clear();
    }

    /**
     * Encrypts a fresh random 16-byte challenge under the given key and returns it; verifyResponse
     * later compares the peer's decrypted echo with this stored challenge.
     */
    public byte[] beginChallenge(final byte[] key) throws StatusException {
        try {
            challenge = CryptoEngine.randomBytes(16);
            cipher.setKey(key);
            byte[] response = cipher.encrypt(challenge);
            state = ChannelState.eCS_file_challenge;
            return response;
        }
        catch (CryptoEngineException e) {
            throw new StatusException((byte) 1, e);
        }
    }

    // Feeds the data into the MAC chain and returns the first 8 bytes of the resulting MAC
    public byte[] computeMac(final byte[] input, final int length) throws StatusException {
        byte[] mac;
        try {
            cipher.updateMac(input, length, macChain);
            macChain = cipher.getMac();
            mac = macChain;
        }
        catch (CryptoEngineException e) {
            // Crypto failures here give status -128, while the other methods map them to status 1.
            throw new StatusException((byte) -128, e);
        }
        byte[] result = new byte[8];
        System.arraycopy(mac, 0, result, 0, 8);

        return result;
    }

    public byte[] verifyResponse(final byte[] response) throws StatusException {
        if (state != ChannelState.eCS_file_challenge) {
            throw new StatusException((byte) 1);
        }
        // The state drops back before any check, so every failure below leaves the channel
        // unauthenticated and needs a new beginChallenge.
        state = ChannelState.eCS_file_not_authenticated;

        byte[] plain;
        try {
            plain = cipher.decryptCbc(response, initVector);
        }
        catch (CryptoEngineException e) {
            throw new StatusException((byte) 1, e);
        }

        // The decrypted response must hold at least 32 bytes: the first 16 are the peer's key, and
        // the next 16 must equal the stored challenge, otherwise status -128.
        byte[] key = new byte[16];
        System.arraycopy(plain, 0, key, 0, 16);

        byte[] challenge1 = new byte[16];
        System.arraycopy(plain, 16, challenge1, 0, 16);

        if (!Arrays.equals(challenge, challenge1)) {
            throw new StatusException((byte) -128);
        }

        byte[] key2;
        try {
            key2 = cipher.encrypt(key);
        }
        catch (CryptoEngineException e) {
            throw new StatusException((byte) 1, e);
        }

        try {
            cipher.deriveSessionKeys(key, challenge1, keyIvC, keyIvE);
        }
        catch (CryptoEngineException e) {
            throw new StatusException((byte) 1, e);
        }
        if (initVector != null) {
            // Cloning keeps later chain updates from changing initVector, which reset and later
            // handshakes reuse.
            macChain = initVector.clone();
        }

        try {
            cipher.setIv(macChain);
        }
        catch (CryptoEngineException e) {
            throw new StatusException((byte) 1, e);
        }
        state = ChannelState.eCS_file_authenticated;

        return key2;
    }

    /**
     * Uses the current chain as the CBC vector and keeps the last 16 input bytes, the ciphertext
     * side of decryptCbc, as the next chain value; input shorter than 16 bytes gives status 1.
     */
    public byte[] wrapMessage(final byte[] clear) throws StatusException {
        if (clear.length<16) {
            throw new StatusException((byte) 1);
        }
        byte[] encrypted;
        try {
            byte[] newMac = new byte[16];
            System.arraycopy(clear, clear.length - 16, newMac, 0, 16);
            encrypted = cipher.decryptCbc(clear, macChain);
            // Assigned only after decryption succeeds, so a failure leaves the chain unchanged.
            macChain = newMac;
        }
        catch (Exception e) {
            throw new StatusException((byte) 1, e);
        }
        return encrypted;
    }

    /**
     * Mirror of wrapMessage: here the output of encryptCbc is the ciphertext side, so its last 16
     * bytes become the next chain value; output shorter than 16 bytes makes the copy fail and
     * gives status 1.
     */
    public byte[] unwrapMessage(final byte[] encrypted) throws StatusException {
        byte[] clear;
        try {
            clear = cipher.encryptCbc(encrypted, macChain);
            byte[] newMac = new byte[16];
            System.arraycopy(clear, clear.length - 16, newMac, 0, newMac.length);
            macChain = newMac;
        }
        catch (Exception e) {
            throw new StatusException((byte) 1, e);
        }

        return clear;
    }
}
