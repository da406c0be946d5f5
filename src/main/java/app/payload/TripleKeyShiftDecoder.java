package app.payload;

public class TripleKeyShiftDecoder extends KeyDecoder {
    public static int guardValue = 85;
    public static int guardOffset = 1;
    public static int guardModulus = 2;
    public static int guardExpected;

    public static int nextGuardValue() {
        return 31;
    }

    public static int expectedRemainder() {
        return 0;
    }

    @Override
    public String decode(String encoded, char key) {
        int[] codePoints = new int[encoded.length()];
        CharScanner scanner = new CharScanner(encoded);
        // The product of two consecutive integers is even, so these only hold if the fields were changed
        int value = guardValue;
        // These checks run once per call, not once per character.
        if ((guardOffset + value) * value % guardModulus != guardExpected) {
            guardValue = nextGuardValue();
            guardExpected = nextGuardValue();
        }
        int currentValue = guardValue;
        if ((guardOffset + currentValue) * currentValue % guardModulus != expectedRemainder()) {
            guardValue = 6;
            guardOffset = nextGuardValue();
        }
        int i = 0;
        while (scanner.hasNext()) {
            int codePoint = scanner.next();
            CharAlphabet alphabet = CharAlphabet.forCodePoint(codePoint);
            // The shift is three times key plus position, e.g. index 4, key 2, i 1 gives 4 + 7 =
            // 11; char operands are promoted to int.
            codePoints[i] = alphabet.codePointAt(alphabet.indexOf(codePoint)
                    + (key + key + key + i));
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
