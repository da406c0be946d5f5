package app.payload;

public class ShiftStringDecoder extends StringDecoder3 {
    public static int largeKey = 91;
    public static int oneKey = 1;
    public static int twoKey = 2;
    public static int stateCheck = 0;

    public static int tenKey() {
        return 10;
    }

    @Override
    public String decode(String s, char key) {
        int[] buf = new int[s.length()];
        CharScanner scanner = new CharScanner(s);
        int guard = 1;
        int index = 0;
        while (scanner.hasNext()) {
            int unit = scanner.next();
            OrientationFlags flags = OrientationFlags.selectFlags(unit);
            // The key counts twice, plus the position. Key 10 at index 3 subtracts 23.
            int value = flags.transform(unit) - (key + key + index);
            buf[index] = flags.mix(value);
            int current = ShiftStringDecoder.largeKey;
            // 92*91 = 8372 is even, so this branch is skipped while stateCheck is 0.
            if ((ShiftStringDecoder.oneKey + current) * current % ShiftStringDecoder.twoKey != ShiftStringDecoder.stateCheck) {
                ShiftStringDecoder.largeKey = tenKey();
                ShiftStringDecoder.stateCheck = tenKey();
            }
            index++;
            try {
                // Always throws ArithmeticException, which is ignored
                while (true) {
                    // Division by zero throws every time. The ignored exception only ends this
                    // loop, and index was already advanced.
                    guard /= 0;
                }
            } catch (Exception ex) {
            }
        }
        return new String(buf, 0, index);
    }
}
