package securefile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import push.bridge.ByteCodec;
import sdk.model.FileId;

@RunWith(RobolectricTestRunner.class)
public class SecureFileTest {
    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final byte[] DATA = "card #42 balance".getBytes();

    private static SecureFile deployed() throws Exception {
        JSONObject json = new JSONObject()
                .put("fileName", new JSONObject().put("projectId", 1001).put("fileId", "AAECAwQFBgcICQoL"))
                .put("fileSize", DATA.length).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", true))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304").put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", "63617264202334322062616c616e6365").put("precondition", "0a0b");
        return SecureFile.fromJson(json, new FileId(1001, new byte[12]));
    }

    private static SecureFile parse(byte[] stored) throws SecureFileException {
        return SecureFile.parse(5, stored, null);
    }

    @Test
    public void cardFileIsWrittenAndReadBack() throws Exception {
        byte[] stored = SecureFile.toBytes(deployed());
        assertEquals(154 + DATA.length + 2, stored.length);
        SecureFile read = parse(stored);
        assertArrayEquals(DATA, read.readData(0, DATA.length));
        assertEquals(DATA.length, read.getFileSize());
        assertEquals(3, read.getRfFlags());
        assertEquals(deployed().getFileName(), read.getFileName());
        assertArrayEquals(ByteCodec.decodeHex("01020304"), read.getKeyDeriveInfo());
        assertArrayEquals(new byte[] {0x0a, 0x0b}, read.getPrecondition());
    }

    @Test
    public void versionOneFilesCarryACheckedCrc() throws Exception {
        byte[] body = SecureFile.toBytes(deployed());
        body[1] = 1;
        byte[] stored = Arrays.copyOf(body, body.length + 4);
        System.arraycopy(ByteCodec.encodeInt32(ByteCodec.computeCrc(body)), 0, stored, body.length, 4);
        assertArrayEquals(DATA, parse(stored).readData(0, DATA.length));
        stored[160] ^= 1;
        try {
            parse(stored);
            fail();
        } catch (SecureFileException e) {
            assertTrue(e.getMessage().contains("wrong crc"));
        }
    }

    @Test
    public void lengthFieldsMustFitTheStoredBytes() throws Exception {
        byte[] stored = SecureFile.toBytes(deployed());
        byte[] tooLongData = stored.clone();
        System.arraycopy(ByteCodec.encodeUint32(DATA.length + 16), 0, tooLongData, 150, 4);
        byte[] tooLongPrecondition = stored.clone();
        System.arraycopy(ByteCodec.encodeInt32(3), 0, tooLongPrecondition, 146, 4);
        for (byte[] bad : new byte[][] {tooLongData, tooLongPrecondition, Arrays.copyOf(stored, 100)}) {
            try {
                parse(bad);
                fail();
            } catch (SecureFileException expected) {
            }
        }
    }

    @Test
    public void aLegacyFileWithoutDataConvertsIntoAStoredFileThatParses() throws Exception {
        SecureFile converted = SecureFile.fromLegacy(new byte[42]);
        FileId name = new FileId(1001, new byte[12]);
        converted.setNames(name, name);
        assertEquals(0, parse(SecureFile.toBytes(converted)).getPrecondition().length);
    }

    @Test
    public void preconditionFollowsTheContent() throws Exception {
        SecureFile file = deployed();
        file.computePrecondition();
        byte[] first = file.getPrecondition();
        assertEquals(16, first.length);
        assertArrayEquals(first, ByteCodec.derivePrecondition(DATA));
        file.writeData(0, "card #43 balance".getBytes());
        file.computePrecondition();
        assertFalse(Arrays.equals(first, file.getPrecondition()));
    }
}
