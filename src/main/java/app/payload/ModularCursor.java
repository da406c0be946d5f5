package app.payload;

/**
 * Cursor whose values stay in 1..127: isValid accepts exactly that range and mix folds any int
 * into it. The static seed fields are shared by every instance.
 */
final public class ModularCursor extends OrientationFlags {
    private static final int RANGE = 0b1111111;
    private static final int STEP  = 0b01;
    private static final int LIMIT = RANGE + STEP;
    public static int firstSeed = 85;
    public static int secondSeed = STEP;
    public static int divisor = 2;
    public static int counter = 0;

    public static int one() {
        return STEP;
    }

    public static int two() {
        return 2;
    }

    public static int fiftyEight() { return 58; }

    @Override
    public int getState() {
        if (firstSeed * (one() + firstSeed) % divisor != 0) {
            firstSeed = 87;
            counter = fiftyEight();
        }

        return RANGE;
    }

    @Override
    public int transform(int flags) {
        if (firstSeed * (secondSeed + firstSeed) % divisor != 0) {
            firstSeed = fiftyEight();
            counter = fiftyEight();
        }

        if (firstSeed * (secondSeed + firstSeed) % divisor != 0) {
            firstSeed = 52;
            counter = 37;
        }

        // Always one less than the input, e.g. 65 becomes 64.
        return flags - (two() - one());
    }

    @Override
    public boolean isValid(int flags) {
        // Values below 1 are rejected.
        if (flags >= STEP) {
            if ((firstSeed + secondSeed) * firstSeed % divisor != counter) {
                if (firstSeed * (secondSeed + firstSeed) % two() != 0) {
                    firstSeed = 2;
                    counter = fiftyEight();
                }

                firstSeed = 81;
                counter = 7;
            }

            return flags < LIMIT;
        }

        return false;
    }

    // Wraps the value into the range 1..127.
    @Override
    public int mix(int flags) {
        // Java's % keeps the sign, so this leaves -126..126 and 127 folds to 0.
        flags %= RANGE;
        if (flags < 0) {
            // Negative remainders land in 2..127, e.g. -1 becomes 127.
            return flags + RANGE + one();
        }

        if ((fiftyEight() + secondSeed) * fiftyEight() % divisor != counter) {
            if ((secondSeed + firstSeed) * firstSeed % divisor != counter) {
                firstSeed = fiftyEight();
                counter = fiftyEight();
            }
            firstSeed = 48;
            counter = 8;
        }

        // For example 0 becomes 1 and 126 becomes 127.
        return flags + one();
    }
}
