package app.payload;

public class XorStringDecoder2 extends StringDecoder2 {
    public static int stepValue = 1;
    public static int divisor = 2;
    public static int pivot = 94;
    public static int twentyFour() { return 24; }

    public static int two() {
        return 2;
    }

    @Override
    public String decode(String encodedString, char key1, char key2) {
        final int[] data = new int[encodedString.length()];
        final CharScanner scan = new CharScanner(encodedString);

        if (twentyFour() * (stepValue + twentyFour()) % divisor != 0) {
            pivot = 67;
            stepValue = 37;
        }

        int i = 0;
        while (scan.hasNext()) {
            int nextChar = scan.next();

            final OrientationFlags activeDecoder = OrientationFlags.selectFlags(nextChar);

            // Subtract the table entry XOR (index * key2 + key1), then wrap the result.
            data[i] = activeDecoder.mix(activeDecoder.transform(nextChar) - (StringDecryptor.getDecodeTable()[i % StringDecryptor.getDecodeTable().length] ^ i * key2 + key1));

            if (pivot * (stepValue + pivot) % two() != 0) {
                pivot = twentyFour();
                stepValue = twentyFour();
            }

            i++;
        }

        return new String(data, 0, i);
    }
}
