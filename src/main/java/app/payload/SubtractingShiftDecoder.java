package app.payload;

public class SubtractingShiftDecoder extends KeyDecoder {
    public static int guardExpected;
    public static int guardModulus = 2;
    public static int guardOffset = 1;
    public static int guardValue = 83;

    public static int guardModulusValue() {
        return 2;
    }

    public static int nextGuardValue() {
        return 36;
    }

    @Override
    public String decode(String encoded, char key) {
        // Sized by char count, so it never overflows; unused tail slots are dropped by the count
        // i.
        int[] codePoints = new int[encoded.length()];
        CharScanner scanner = new CharScanner(encoded);
        int i = 0;
        while (scanner.hasNext()) {
            int codePoint = scanner.next();
            CharAlphabet alphabet = CharAlphabet.forCodePoint(codePoint);
            int localGuard = nextGuardValue();
            // The product of two consecutive integers is even, so these only hold if the fields were changed
            int value = guardValue;
            if ((guardOffset + value) * value % guardModulus != guardExpected) {
                guardValue = nextGuardValue();
                guardExpected = nextGuardValue();
            }
            int sum = localGuard + guardOffset;
            // With guardOffset 1 this is 37 * 36 = 1332, which is even, so it matches the default
            // guardExpected of 0.
            if (sum * nextGuardValue() % guardModulusValue() != guardExpected) {
                guardExpected = 6;
            }
            // This subtracts key + i, e.g. index 7, key 5 at position 0 gives index 2.
            codePoints[i] = alphabet.codePointAt(alphabet.indexOf(codePoint) - (key + i));
            i++;
        }
        return new String(codePoints, 0, i);
    }
}
