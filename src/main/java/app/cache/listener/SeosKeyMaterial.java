/*
 * Holds key byte arrays. Three static instances are built from decoded hex strings at class load.
 * A static block then fills seed bytes, a derived key and a wrapped key through calls to `a_2`.
 * Each instance copies its bytes on construction and again in `getKeyCopy`. `getDerivedKey` either
 * returns the precomputed static derived key or computes one from the seed bytes and this
 * instance's key bytes. The static counters are rewritten by several methods but never change a
 * returned value.
 */
package app.cache.listener;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;
import com.assaabloy.mobilekeys.common.tools.ByteUtils;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import pg.a_2;

/**
 * Holds key bytes and the static key material built from encoded hex strings.
 */
public class SeosKeyMaterial {
    /**
     * Static fields initialise in textual order. These three instances are therefore built before
     * the counters and the static block, which their constructor does not use.
     */
    public final static SeosKeyMaterial keyCopy =
            new SeosKeyMaterial(HexUtils.toBytes(
                    StringDecoder.decode("",
                            (char) (QuaternaryCharSeed.seed() ^ 0xba093eb7),
                            (char) (TertiaryCharSeed.seed() ^ 0x4cdef9be),
                            (char) (PrimaryCharSeed.seed() ^ 0x980404cc))
            ));
    public final static SeosKeyMaterial deviceKey =
            new SeosKeyMaterial(HexUtils.toBytes(
                    StringDecoder.decode("",
                            (char) (TertiaryCharSeed.seed() ^ 0x4cdef986),
                            (char) (QuaternaryCharSeed.seed() ^ 0xba093e94),
                            (char) (SecondaryCharSeed.seed() ^ 0xaa995512))
            ));
    public final static SeosKeyMaterial sessionKey =
            new SeosKeyMaterial(HexUtils.toBytes(
                    StringDecoder.decode("",
                            (char) (QuaternaryCharSeed.seed() ^ 0xba093e97),
                            (char) (QuaternaryCharSeed.seed() ^ 0xba093eba))
            ));

    /**
     * These start as 28, 1, 2 and 0.
     */
    public static int opaqueCounter = 84 / 3;
    public static int opaqueOffset = 4 / 4;
    public static int opaqueModulus = 16 / 8;
    public static int opaqueState = 0;

    private static final short KEY_LENGTH = 32;
    private static final short MAX_LENGTH = 8000;
    private static final byte[] seedBytes;
    private static final byte[] wrappedKey;
    private static final byte[] derivedKey;

    static {
        // Opaque state bookkeeping
        if (opaqueCounter * (opaqueOffset + opaqueCounter) % opaqueModulus != 0) {
            opaqueCounter = getOpaqueSix();
            opaqueOffset = getOpaqueSix();
        }
        seedBytes = HexUtils.toBytes(
                StringDecoder.decode("",
                        (char) (QuaternaryCharSeed.seed() ^ 0xba093e30),
                        (char) (PrimaryCharSeed.seed() ^ 0x980404ca))
        );
        // `MAX_LENGTH` (8000) is passed as a two-byte array.
        derivedKey = a_2.j(
                seedBytes,
                ByteUtils.shortToByteArray(MAX_LENGTH),
                HexUtils.toBytes(
                        StringDecoder.decode("",
                                (char) (PrimaryCharSeed.seed() ^ 0x9804047a),
                                (char) (SecondaryCharSeed.seed() ^ 0xaa99550f),
                                (char) (0xaa995512 ^ SecondaryCharSeed.seed()))
                ));
        // `KEY_LENGTH` (32) is passed as a two-byte array.
        wrappedKey = a_2.i(
                HexUtils.toBytes(
                        StringDecoder.decode("",
                                (char) (TertiaryCharSeed.seed() ^ 0x4cdef9c7),
                                (char) (QuaternaryCharSeed.seed() ^ 0xba093ebd))
                ),
                ByteUtils.shortToByteArray(KEY_LENGTH)
        );
    }

    private final byte[] keyBytes;

    public SeosKeyMaterial(byte[] keyBytes) {
        // The copy keeps later writes to the caller's array from changing this instance.
        this.keyBytes = ArrayUtils.copy(keyBytes);
    }

    public static SeosKeyMaterial getSessionKey() {
        return sessionKey;
    }

    public byte[] getWrappedKey() {
        byte[] copy = wrappedKey;


        // With 28, 1, 2 this gives 0, equal to `opaqueState`, so nothing changes. Once both are
        // set to 6, 6 * 7 = 42 is even, so 0 != 6 and the branch runs on every later call.
        int opaque = opaqueCounter * (opaqueOffset + opaqueCounter) % opaqueModulus;
        if (opaque != opaqueState) {
            opaqueCounter = getOpaqueSix();
            opaqueState = getOpaqueSix();
        }


        // A fresh copy is returned on each call, so callers cannot alter the static `wrappedKey`.
        return ArrayUtils.copy(copy);
    }


    public byte[] getDerivedKey(
            boolean useFakeKey) {
        // True returns the static `derivedKey` array itself, the same array on every call. False
        // computes a new array from `seedBytes` and a copy of this instance's key bytes.
        byte[] derived = useFakeKey ? derivedKey : a_2.i(seedBytes, getKeyCopy());
        return derived;
    }

    public byte[] getKeyCopy() {
        int opaque = opaqueCounter * (opaqueOffset + opaqueCounter) % opaqueModulus;
        if (opaque != opaqueState) {
            // If taken, 26 * 27 = 702 is even. It then differs from the state 6, so the branch
            // repeats on later calls without affecting the copy returned.
            opaqueCounter = 26;
            opaqueState = getOpaqueSix();
        }
        return ArrayUtils.copy(keyBytes);
    }

    public static int getOpaqueOne() {
        return 1;
    }

    public static int getOpaqueZero() {
        return 0;
    }

    public static int getOpaqueSix() {
        return 6;
    }
}
