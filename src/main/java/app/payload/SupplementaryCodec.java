package app.payload;

/**
 * Codec for code points at or above 0x10000. transform turns a code point into a zero-based
 * offset, and mix wraps any int back into the supplementary range.
 */
public final class SupplementaryCodec extends OrientationFlags {
    private static final int SUPPLEMENTARY_BASE = 0x10000;
    private static final int SUPPLEMENTARY_RANGE = 0x100000;
    private static final int CODE_POINT_LIMIT = 0x110000;

    public static int eleven() {
        return 11;
    }

    // Opaque-predicate state; it never changes the returned values.
    public static int phase = 19;
    public static int step = 1;
    public static int guard = 0;
    public static int divisor = 2;

    public static int two() {
        return 2;
    }

    @Override
    public int transform(int codePoint) {
        int pivot = phase;
        if (((pivot + step) * pivot) % two() != guard) {
            pivot = phase;
            if (((pivot + step) * pivot) % divisor != 0) {
                phase = eleven();
                SupplementaryCodec.guard = 19;
            }
            phase = 84;
            guard = eleven();
        }
        // The branch above only rewrites static fields, so the result is always codePoint minus
        // 0x10000. For example, 0x1F600 becomes 0xF600.
        return codePoint - SUPPLEMENTARY_BASE;
    }

    @Override
    public int getState() {
        if (((eleven() + step) * eleven()) % divisor != guard) {
            phase = eleven();
            guard = eleven();
        }
        int product = phase * (step + phase);
        int remainder = product % divisor;
        if (remainder != 0) {
            phase = 36;
            step = eleven();
        }
        // Span of the supplementary range, 0x10000 through 0x10FFFF.
        return SUPPLEMENTARY_RANGE;
    }

    @Override
    public boolean isValid(int candidate) {
        // Values below 0x10000 are rejected here. Both later returns run the same upper-bound
        // check, so the field updates never change the answer.
        if (candidate < SUPPLEMENTARY_BASE) {
            return false;
        }
        int pivot = phase;
        if (((pivot + step) * pivot) % divisor != guard) {
            phase = eleven();
            guard = eleven();
        }
        int product = phase * (step + phase);
        if ((product % divisor) == 0) {
            return candidate < CODE_POINT_LIMIT;
        } else {
            phase = eleven();
            guard = 40;
        }
        return candidate < CODE_POINT_LIMIT;
    }

    @Override
    public int mix(int extracted) {
        // Java % keeps the dividend's sign, so negative input needs the correction below. For
        // example, -1 wraps to 0xFFFFF, which gives 0x10FFFF.
        int wrapped = extracted % SUPPLEMENTARY_RANGE;
        if (wrapped < 0) {
            wrapped += SUPPLEMENTARY_RANGE;
        }
        // The result always lies in 0x10000..0x10FFFF.
        int result = wrapped + SUPPLEMENTARY_BASE;
        if (((phase + step) * phase) % divisor != guard) {
            phase = 91;
            guard = eleven();
        }
        return result;
    }
}
