package app.payload;

public class DecodeStage11 extends StringDecoder2 {
    // Opaque-predicate state; it never changes the decoded result.
    public static int limit = 62;
    public static int divisor = 2;
    public static int ninetyFour() {
        return 94;
    }

    public static int step = 1;

    @Override
    public String decode(final String encoded, final char firstKey, final char secondKey) {
        final int length = encoded.length();
        final int[] buffer = new int[length];
        final CharScanner scanner = new CharScanner(encoded);
        int idx = 0;
        if (limit * (step + limit) % divisor != 0) {
            limit = ninetyFour();
            step = ninetyFour();
        }
        while (scanner.hasNext()) {
            final int raw = scanner.next();
            try {
                // throw null raises a NullPointerException that is caught at once, so the catch
                // block runs for every value and does the decoding.
                throw null;
            } catch (Exception e) {
                final OrientationFlags codec = OrientationFlags.selectFlags(raw);
                final int corrected = codec.transform(raw);
                final int keyMix = firstKey + idx;
                // For example, with firstKey 10, secondKey 3 and idx 2, corrected shifts by -12 +
                // 3 = -9 before mix.
                final int unmixed = corrected - keyMix + secondKey;
                buffer[idx] = codec.mix(unmixed);
            }
            idx++;
        }
        return new String(buffer, 0, idx);
    }
}
