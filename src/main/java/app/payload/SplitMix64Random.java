package app.payload;

public class SplitMix64Random {

    public static long state = -5566878454259071868L;

    public static long output = 1L;

    public static Object lock = new Object();
    public static boolean initialized = false;

    public static long nextRaw() {
        // Each call first advances the state by a fixed odd increment, then mixes the new state
        // into the returned value.
        long z = (state += 0x9e3779b97f4a7c15L);
        z = (z ^ (z >> 30)) * 0xbf58476d1ce4e5b9L;
        z = (z ^ (z >> 27)) * 0x94d049bb133111ebL;
        return z ^ (z >> 31);
    }

    public static int nextInt() {

        if (!initialized) {
            synchronized (lock) {
                if (!initialized) {

                    // Runs once; afterwards nextInt always returns the low 32 bits of the tenth
                    // raw value.
                    for (long stream = 0; stream < 10; stream += 1L) {
                        output = nextRaw();
                    }

                    initialized = true;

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
