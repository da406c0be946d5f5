package app.payload;

public class KeyPairShiftDecoder extends KeyPairDecoder {
    public static int guardOffset = 1;
    public static int guardModulus = 2;
    public static int guardValue = 63;

    public static int nextGuardValue() {
        return 68;
    }

    @Override
    public String decode(String encoded, char key, char secondKey) {
        // The array is sized by char count; a code point never spans fewer chars than one, so i
        // stays in bounds and the string is trimmed to i.
        int[] codePoints = new int[encoded.length()];
        CharScanner scanner = new CharScanner(encoded);
        int i = 0;
        while (scanner.hasNext()) {
            int codePoint = scanner.next();
            // The product of two consecutive integers is even, so this only holds if the fields were changed
            int value = guardValue;
            if (value * (guardOffset + value) % guardModulus != 0) {
                guardValue = 98;
                guardOffset = nextGuardValue();
            }
            CharAlphabet alphabet = CharAlphabet.forCodePoint(codePoint);
            // The shift grows with position, e.g. index 2, key 3, i 1, secondKey 4 gives 10.
            int shifted = alphabet.indexOf(codePoint) + (key + i);
            int currentValue = guardValue;
            if (currentValue * (guardOffset + currentValue) % guardModulus != 0) {
                guardValue = 67;
                guardOffset = 65;
            }
            codePoints[i] = alphabet.codePointAt(shifted + secondKey);
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
