package app.payload;

public class DecodeStage04 extends StringDecoder3 {
    public static int two() {
        return 2;
    }

    // Unused opaque-predicate state.
    public static int unit = 1;
    public static int shift = 54;
    public static int guard = 0;
    public static int six() {
        return 6;
    }

    public static int zero() {
        return 0;
    }

    public static int two = 2;

    @Override
    public String decode(final String encoded, final char seed) {
        final int length = encoded.length();
        final int[] buffer = new int[length];
        final CharScanner scanner = new CharScanner(encoded);
        int idx = 0;
        // Each scanned value yields one int. The String(int[], offset, count) constructor treats
        // these as code points and throws IllegalArgumentException on an invalid one.
        for (; scanner.hasNext(); idx++) {
            final int raw = scanner.next();
            final OrientationFlags codec = OrientationFlags.selectFlags(raw);
            final int corrected = codec.transform(raw);
            final int offset = seed + idx;
            // Adding seed plus position gives each index a different shift under the same seed.
            final int unmixed = corrected + offset;
            final int original = codec.mix(unmixed);
            buffer[idx] = original;
        }
        return new String(buffer, 0, idx);
    }
}
