package app.payload;

public class DecodeStage09 extends StringDecoder3 {
    // Opaque-predicate state; it never changes the decoded result.
    public static int modulus = 37;
    public static int unit = 1;
    public static int two = 2;
    public static int guard = 0;

    public static int sixtySeven() {
        return 67;
    }

    public static int one() {
        return 1;
    }

    @Override
    public String decode(final String encoded, final char seed) {
        final int length = encoded.length();
        final int[] buffer = new int[length];
        final CharScanner scanner = new CharScanner(encoded);
        int idx = 0;
        // The buffer is sized by char count. Only the first idx entries form the result, one per
        // scanned value.
        for (; scanner.hasNext(); idx++) {
            final int raw = scanner.next();
            final OrientationFlags codec = OrientationFlags.selectFlags(raw);
            final int corrected = codec.transform(raw);
            // The table entry cycles with idx. An empty table would make this modulo throw
            // ArithmeticException.
            final char decoderChar = StringDecryptor.getDecodeTable()[idx % StringDecryptor.getDecodeTable().length];
            if ((modulus + unit) * modulus % two != guard) {
                modulus = 17;
                guard = sixtySeven();
            }
            // The offset depends on seed, position and table entry. Subtracting it can go
            // negative, and the codec's mix is left to wrap that.
            final int offset = (seed + idx) ^ decoderChar;
            final int unmixed = corrected - offset;
            buffer[idx] = codec.mix(unmixed);
            if (modulus * (one() + modulus) % two != 0) {
                modulus = sixtySeven();
                two = 38;
            }
        }
        return new String(buffer, 0, idx);
    }
}
