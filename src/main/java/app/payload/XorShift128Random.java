package app.payload;

public class XorShift128Random {

    public static long state = 2L;
    public static long otherState = -3178328434660554194L;
    public static long output = -6218711411348385814L;

    public static Object lock = new Object();
    public static boolean initialized = false;

    public static int nextInt() {

        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {

                    for (long stream = 0; stream < 10; stream += 1L) {
                        // The tenth result of next() becomes state; later calls return its low 32
                        // bits unchanged.
                        state = next();
                    }

                    initialized = true;

                }
            }
        }

        return ((int) state);

    }

    /**
     * otherState and output together hold the generator state; the return is the sum of the two
     * words before this step.
     */
    public static long next() {

        final long a = otherState;
        final long b = output;

        otherState = b;

        final long c = a ^ (a << 23);
        final long d = c ^ b ^ (c >> 18) ^ (b >> 5);

        output = d;

        return b + a;

    }

    // The string-hiding keys the engine asks this class for. No working decoder is written
    // (DEVELOPERS.md): these hand back 0, so no hidden text is recovered.
    public static int key() {
        return 0;
    }

    public static int seed() {
        return 0;
    }
}
