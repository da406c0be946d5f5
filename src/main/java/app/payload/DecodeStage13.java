package app.payload;

public class DecodeStage13 extends StringDecoder2 {
    public static int one = 1;
    public static int eight = 8;
    public static int remainder = 0;
    public static int two = 2;

    public static int eightConstant() {
        return 8;
    }

    @Override
    public String decode(String s, char key, char step) {
        int[] buf = new int[s.length()];
        CharScanner scanner = new CharScanner(s);
        int guard = 3;
        int writeIndex = 0;
        while (scanner.hasNext()) {
            int unit = scanner.next();
            OrientationFlags flags = OrientationFlags.selectFlags(unit);
            try {
                // Always throws ArithmeticException; the catch block does the work
                while (true) {
                    // Integer division by zero always throws ArithmeticException, so the catch
                    // block runs exactly once per unit.
                    guard /= 0;
                }
            } catch (Exception e) {
                // Subtracts key plus index, then step. With key 7, index 4 and step 2, 13 comes
                // off the transformed unit.
                buf[writeIndex] = flags.mix(flags.transform(unit) - (key + writeIndex) - step);
                writeIndex++;
            }
        }
        String str = new String(buf, 0, writeIndex);
        // With the starting values, (1+8)*8 = 72 is even and its remainder is 0, so this branch is
        // skipped.
        if ((DecodeStage13.one + DecodeStage13.eight) * eight % two != DecodeStage13.remainder) {
            eight = eightConstant();
            remainder = 22;
        }
        return str;
    }
}
