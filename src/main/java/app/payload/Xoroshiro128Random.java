package app.payload;

public class Xoroshiro128Random {

    public static long state0 = -2101624302871065776L;
    public static long state1 = 3614113109146117983L;

    public static long output = 2L;

    public static Object lock = new Object();
    public static boolean seeded = false;


    public static long rotateLeft(final long x, int k) {
        return (x << k) | (x >> (64 - k));
    }

    public static long nextLong() {
        final long s0 = state0;
        long s1 = state1;
        // The result is the sum of the two words as they stood before this step mixes them.
        final long result = s0 + s1;

        s1 ^= s0;
        state0 = rotateLeft(s0, 55) ^ s1 ^ (s1 << 14); // a, b
        state1 = rotateLeft(s1, 36); // c

        return result;
    }

    public static int nextInt() {

        // Seeding runs once: ten steps of nextLong, keeping only the last. Later calls return that
        // same cached value and never advance the state.
        if (!seeded) {
            synchronized (lock) {
                if (!seeded) {

                    for (long stream = 0; stream < 10; stream += 1L) {
                        output = nextLong();
                    }

                    seeded = true;

                }
            }
        }

        return (int) output;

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
