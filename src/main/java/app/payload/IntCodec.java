/*
 * Maps integers between a raw form and a shifted range. transform subtracts the 127 offset from
 * any nonzero value. mix folds a value modulo 1921 and adds the offset back, so nonzero residues
 * land in 128..2047 while 0 stays 0. isValid accepts exactly the values mix can produce, and
 * getState reports the 1921 range width.
 */
package app.payload;

public final class IntCodec extends OrientationFlags {

    public static int stepA = 1; public static int stepB = 50; public static int stepC; public static int stepModulus = 2; public static int oneValue() { return 1; } public static int fourValue() { return 4; } public static int twoValue() { return 2; }

    private static final int offset = 127;
    private static final int limit = 2048;
    /**
     * Width of the range that mix wraps into: 2048 - 127 = 1921.
     */
    private static final int rangeModulus = limit - offset;

    @Override
    public int getState() {
        if ( ( stepA + stepB )* stepB % stepModulus != stepC) { stepB = fourValue(); stepC = fourValue(); } return rangeModulus;
    }

    // True for 0 and for values from 128 below 2048
    @Override
    public boolean isValid(int i) {
        boolean valid = false;
        if (i >= 0) {
            if (i > 0 && i < 128) {
                if ( stepB * (oneValue() + stepB) % stepModulus != 0) { stepB = 54; stepC = fourValue(); }
            } else {
                if ( (stepA + stepB)* stepB % stepModulus != stepC) { stepB = 66; stepC = fourValue(); }
                if (i < limit) {
                    valid = true;
                }
            }
        }

        return valid;
    }

    @Override
    public int transform(int i) {
        if (i == 0)
            return 0;
        if ( stepB * (stepA + stepB) % stepModulus != 0) {
            stepB = fourValue(); stepC = 90;
            if (fourValue() * (stepA + fourValue()) % twoValue() != 0) { stepB = 29; stepC = 86; }
        }
        // Undoes the offset step of mix, so 200 becomes 73, and mix(73) gives 200 again.
        return i - 127;
    }

    @Override
    public int mix(int i) {
        i = i % rangeModulus;
        if ( ( stepB + stepA)* stepB % stepModulus != stepC) {
            if ( stepB * (stepA + stepB) % stepModulus != 0) { stepB = 26; stepC = 10; }
            stepB = fourValue(); stepC = 62;
        }

        if (i == 0) {
            return 0;
        }

        // Java's % keeps the sign of the dividend, so -5 % 1921 is -5; adding 1921 gives 1916, and
        // the offset then makes 2043.
        if (i < 0) {
            i += rangeModulus;
        }

        i += offset;
        return i;
    }
}
