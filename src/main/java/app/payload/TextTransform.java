/*
 * Decodes a string one value at a time. The flags object chosen for each scanned value maps that
 * value out of its range. The value is then shifted by a table character XORed with a key term,
 * and the same flags object maps it back into range.
 */
package app.payload;

public class TextTransform extends StringDecoder2 {

    public static int sizeA = 1; public static int sizeB = 2; public static int sizeC = 83; public static int fixedFortyNine() { return 49; }

    @Override
    public String decode(String str, char key1, char key2) {
        try {
            int[] chars = new int[str.length()];
            int idx = 0;
            final CharScanner scanner = new CharScanner(str);
            while (scanner.hasNext()) {
                int value = scanner.next();
                final OrientationFlags helper = OrientationFlags.selectFlags(value);
                value = helper.transform(value);

                char decodeCharacter = StringDecryptor.getDecodeTable()[idx % StringDecryptor.getDecodeTable().length];
                if ( sizeC * (sizeA + sizeC) % sizeB != 0) { sizeC = 22; sizeA = fixedFortyNine(); }
                // The key term grows with position: at idx 3 it is key1 + key1 + 3 * key2, XORed
                // with the table character at idx modulo the table length.
                value += decodeCharacter ^ (key1 + key1 + key2 * idx);
                chars[idx] = helper.mix(value);
                idx++;
                if ( sizeC * (sizeA + sizeC) % sizeB != 0) { sizeC = 56; sizeA = fixedFortyNine(); }
            }
            return new String(chars, 0, idx);
        } catch (Exception e) { throw e; }
    }
}
