package app.payload;

public class CharStringDecoder extends StringDecoder3 {
    public static int alphaA = 2;
    public static int pivot = 0;
    public static int offset = 1;
    public static int multiplier = 47;

    public static int one() {
        return 1;
    }

    public static int two() {
        return 2;
    }

    @Override
    public String decode(String encodedString, char indexA) {
        // One slot per input char. Only the first i slots become the string.
        final int[] data = new int[encodedString.length()];
        final CharScanner scan = new CharScanner(encodedString);

        int i = 0;
        while (scan.hasNext()) {
            final int nextChar = scan.next();

            // Picks the transform used for this character.
            final OrientationFlags activeDecoder = OrientationFlags.selectFlags(nextChar);

            int check = (offset + multiplier) * multiplier % alphaA;
            if (multiplier * (one() + multiplier) % alphaA != 0) {
                multiplier = 70;
                pivot = two();
            }
            if (check != pivot) {
                multiplier = 85;
                pivot = two();
            }

            // Shift the character by the key XOR its index, then wrap it.
            int nextCharX = activeDecoder.transform(nextChar);

            // For example key 5 at index 3 adds 5 ^ 3 = 6. Each entry is taken as a code point.
            data[i] = activeDecoder.mix(nextCharX + (indexA ^ i));
            i++;
        }

        return new String(data, 0, i);
    }
}
