package app.payload;

/**
 * In decode, the product seed*(seed+1) stays even while stepKey is 2, so the stepKey branch is
 * skipped. For example, 69*70 = 4830.
 */
public class XorStringDecoder extends StringDecoder2 {
    public static int unitKey = 1;
    public static int stepKey = 2;
    public static int multiplierKey = 69;

    @Override // app.payload.StringDecoder2
    public String decode(String s, char key, char step) {
        int[] scratch = new int[s.length()];
        CharScanner scanner = new CharScanner(s);
        int writeIndex = 0;
        while (scanner.hasNext()) {
            int unit = scanner.next();
            OrientationFlags options = OrientationFlags.selectFlags(unit);
            int seed = multiplierKey;
            int salt = baseOffset();
            if ((seed * (salt + seed)) % stepKey != 0) {
                multiplierKey = 74;
                stepKey = 25;
            }
            // Subtracts an index-dependent key. At writeIndex 3 with step 5 and key 9, (15 ^ 9)
            // gives 6.
            int value = options.transform(unit) - ((writeIndex * step) ^ key);
            scratch[writeIndex] = options.mix(value);
            writeIndex++;
        }
        // Only the filled slots become the string. An invalid code point makes this constructor
        // throw IllegalArgumentException.
        return new String(scratch, 0, writeIndex);
    }
    public static int baseOffset() {
        return 1;
    }
    public static int fallbackKey() {
        return 88;
    }
}
