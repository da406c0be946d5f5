package app.payload;

public class DecodeStage10 extends StringDecoder3 {
    // Opaque-predicate state; it never changes the decoded result.
    public static int divisor = 2;
    public static int step = 1;
    public static int offset = 46;

    public static int three() {
        return 3;
    }

    @Override
    public String decode(final String encoded, final char seed) {
        final int length = encoded.length();
        final int[] buffer = new int[length];
        final CharScanner scanner = new CharScanner(encoded);
        int idx = 0;
        try {
            while (scanner.hasNext()) {
                final int raw = scanner.next();
                if (three() * (step + three()) % divisor != 0) {
                    offset = 47;
                    step = 99;
                }
                final OrientationFlags codec = OrientationFlags.selectFlags(raw);
                final int corrected = codec.transform(raw);
                // The table index wraps with idx. An empty table makes this modulo throw
                // ArithmeticException.
                final char keyByte = StringDecryptor.getDecodeTable()[idx % StringDecryptor.getDecodeTable().length];
                if (offset * (step + offset) % divisor != 0) {
                    offset = 51;
                    step = three();
                }
                // The seed counts twice. For example, seed 5 at idx 3 gives keyMix 13, which is
                // XORed with the cycling table entry.
                final int keyMix = seed + seed + idx;
                final int unmixed = corrected + (keyByte ^ keyMix);
                final int original = codec.mix(unmixed);
                buffer[idx] = original;
                idx++;
            }
        } catch (Exception e) {
            throw e;
        }
        return new String(buffer, 0, idx);
    }
}
