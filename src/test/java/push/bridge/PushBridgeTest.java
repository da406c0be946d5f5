package push.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.connection.ConnectionType;
import app.connection.InterfaceState;
import app.connection.ProtocolType;
import app.connection.ReaderSettings;
import app.store.StoreHelper;
import host.LcReader;
import host.NfcDevice;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import javax.crypto.Cipher;
import bridgeapi.BridgeListener;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import protection.ProtectionMode;
import sdk.model.FileId;

@RunWith(RobolectricTestRunner.class)
public class PushBridgeTest {
    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final String DATA_HEX = "63617264202334322062616c616e6365";
    private static final long SERVICE_ID = 0x1234;

    private PushBridge bridge;

    /** The SDK core's side: nothing to verify, nothing to keep. */
    private static final BridgeListener SDK = new BridgeListener() {
        @Override public void onStateChanged(ConnectionType connection, InterfaceState state) {}
        @Override public void onData(long id, ProtocolType protocol, ConnectionType connection) {}
        @Override public void onEvent(long id, ProtocolType protocol, ConnectionType connection) {}
        @Override public void notifyFileUpdate(FileId fileId, byte fileType, boolean ownerMatches,
                ConnectionType connection, UUID sessionId, int offset, int length) {}
        @Override public void notifyFileRead(FileId fileId, ConnectionType connection, UUID sessionId) {}
        @Override public boolean verifyResponse(byte[] context, ConnectionType connection, FileId fileId, UUID sessionId) {
            return false;
        }
        @Override public void notifyData(byte[] data, ConnectionType connection, UUID sessionId) {}
    };

    @Before
    public void startBridge() throws Exception {
        for (Field field : StoreHelper.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == StoreHelper.class) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        bridge = new PushBridge(RuntimeEnvironment.getApplication(), SDK);
        bridge.initialize();
    }

    private static JSONObject fileName() throws Exception {
        return new JSONObject().put("projectId", 1001).put("fileId", "AAECAwQFBgcICQoL");
    }

    private static JSONObject request(String operation) throws Exception {
        return new JSONObject().put("operation", operation).put("caller", "LC").put("apiVersion", 3);
    }

    private JSONObject dispatch(JSONObject request) throws Exception {
        return new JSONObject(bridge.dispatch(request.toString()));
    }

    private void deployCard() throws Exception {
        JSONObject card = new JSONObject().put("fileName", fileName())
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", false).put("hce", true))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304").put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", DATA_HEX);
        JSONObject deployed = dispatch(request("LC_DEPLOY_2").put("mainFileName", fileName())
                .put("fileList", new JSONArray().put(card)));
        assertEquals(deployed.toString(), 0, deployed.getJSONObject("status").getInt("code"));
    }

    private String readData() throws Exception {
        JSONObject read = dispatch(request("LC_READ_2").put("mainFileName", fileName())
                .put("fileList", new JSONArray().put(new JSONObject().put("fileName", fileName())
                        .put("dataOffset", 0).put("dataLength", 16))));
        assertEquals(read.toString(), 0, read.getJSONObject("status").getInt("code"));
        return read.getJSONArray("fileList").getJSONObject(0).getString("data");
    }

    @Test
    public void deployedCardIsReadAndAWriteChangesTheNextRead() throws Exception {
        deployCard();
        assertArrayEquals(ByteCodec.decodeHex(DATA_HEX), ByteCodec.decode(readData()));

        byte[] written = "balance now 17 !".getBytes();
        JSONObject write = dispatch(request("LC_WRITE").put("fileName", fileName())
                .put("data", ByteCodec.encode(written)).put("dataOffset", 0));
        assertEquals(write.toString(), 0, write.getJSONObject("status").getInt("code"));
        assertArrayEquals(written, ByteCodec.decode(readData()));
    }

    /** A reader that has selected the service's AID over HCE. */
    private NfcDevice readerAtService() throws Exception {
        NfcDevice reader = new NfcDevice(RuntimeEnvironment.getApplication());
        bridge.initInterfaces();
        assertTrue(bridge.activate(SERVICE_ID, ProtocolType.ProjectIdMode, ConnectionType.HCE));
        assertEquals(List.of("A000000357000700001234" + "00" + "00000000"), reader.aidsOfHandler());
        assertArrayEquals(new byte[] {(byte) 0x90, 0x00}, reader.send(NfcDevice.hex(
                "00A4040010" + "A0000003570007" + "00001234" + "00" + "00000000")).get(0));
        return reader;
    }

    /** The deployed card, selected by a reader: the reader, with the card's read-only key. */
    private NfcDevice readerAtCard() throws Exception {
        deployCard();
        bridge.configure(new ReaderSettings(ProtectionMode.SW_PROTECTION));
        NfcDevice reader = readerAtService();
        byte[] selected = LcReader.lc(reader, LcReader.selectFile(new FileId(1001, Arrays.copyOf(ByteCodec.decode("AAECAwQFBgcICQoL"), 12))));
        assertEquals(6, selected[1]);
        assertEquals(0, selected[2]);
        return reader;
    }

    private static byte[][] authenticate(NfcDevice reader, boolean proveChallenge) throws Exception {
        return LcReader.authenticate(reader, ByteCodec.decodeHex(KEY), 0, proveChallenge);
    }

    /** READ BINARY of 16 bytes at 0; the MAC chained from the IV, or a wrong one. */
    private static byte[] readBinary(byte[] macKey, boolean rightMac) throws Exception {
        byte[] read = new byte[] {14, 10, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0};
        byte[] mac = LcReader.cbcMac(macKey, LcReader.INIT_VECTOR, read, 7);
        System.arraycopy(mac, 0, read, 7, 8);
        read[7] ^= rightMac ? 0 : 1;
        return read;
    }

    @Test
    public void aReaderSelectsAuthenticatesAndReadsTheCardOverHce() throws Exception {
        NfcDevice reader = readerAtCard();
        byte[][] keys = authenticate(reader, true);
        byte[] read = readBinary(keys[0], true);
        byte[] data = LcReader.lc(reader, read);
        assertEquals(10, data[1]);
        assertEquals(0, data[2]);
        byte[] chain = LcReader.cbcMac(keys[0], LcReader.INIT_VECTOR, read, 7);
        byte[] plain = LcReader.aes(Cipher.ENCRYPT_MODE, "AES/CBC/NoPadding", keys[1], chain, Arrays.copyOfRange(data, 4, 20));
        assertArrayEquals(ByteCodec.decodeHex(DATA_HEX), plain);
        byte[] mac = LcReader.cbcMac(keys[0], plain, data, data.length - 8);
        assertArrayEquals(Arrays.copyOf(mac, 8), Arrays.copyOfRange(data, data.length - 8, data.length));
    }

    @Test
    public void readsNeedAnAuthenticatedSessionAndTheRightMac() throws Exception {
        NfcDevice reader = readerAtCard();
        byte[] unauthenticated = new byte[15];
        unauthenticated[0] = 14;
        unauthenticated[1] = 10;
        assertArrayEquals(new byte[] {3, 10, 4, 0}, LcReader.lc(reader, unauthenticated));
        assertArrayEquals(new byte[] {2, 6, 2}, LcReader.lc(reader, Arrays.copyOf(LcReader.selectFile(new FileId(1, new byte[12])), 17)));

        assertNull(authenticate(reader, false));
        byte[][] keys = authenticate(reader, true);
        assertArrayEquals(new byte[] {3, 10, 1, 0}, LcReader.lc(reader, readBinary(keys[0], false)));
    }

    @Test
    public void selectingAnUnknownFileAnswersFileNotAccessible() throws Exception {
        NfcDevice reader = readerAtService();
        byte[] unknown = new byte[12];
        unknown[0] = 1;
        assertArrayEquals(new byte[] {2, 6, (byte) 0x80}, LcReader.lc(reader, LcReader.selectFile(new FileId(7, unknown))));
    }
}
