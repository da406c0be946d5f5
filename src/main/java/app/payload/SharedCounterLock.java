package app.payload;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.AbstractQueuedSynchronizer;

/**
 * Counter-based latch: acquire blocks until the counter is back at zero.
 * increment and decrementAndRelease adjust the counter; a negative counter is reset to zero.
 */
public class SharedCounterLock {

    // Opaque-predicate state; it does not affect the lock's behaviour
    public static int one = 1;
    public static int modulus = 2;
    public static int pendingCheck;
    public static int state = 23;

    public static int constantOne() {
        return 1;
    }

    public static int constantSixtyFour() {
        return 64;
    }

    private class Sync extends AbstractQueuedSynchronizer {

        public static int constantTwo() {
            return 2;
        }

        public static int constantTwentyEight() {
            return 62 + (-34);
        }

        public static int constantOne() {
            return -31 + 32;
        }

        public static int constantZero() {
            return 0;
        }

        @Override
        public int tryAcquireShared(int ignored) {
            // Shared acquire succeeds only while the counter is exactly zero; otherwise the caller
            // queues.
            long current = countOf(SharedCounterLock.this).get();
            int tl = constantTwentyEight();
            int check = tl * (constantOne() + tl) % constantTwo();
            return current == 0L ? 1 : -1;
        }

        @Override
        public boolean tryReleaseShared(int ignored) {

            // Always reporting success makes the synchronizer wake queued acquirers, which then
            // recheck the counter.
            return true;

        }

    }

    private final AtomicLong count = new AtomicLong(0);
    private final Sync sync = new Sync();

    // Always returns the counter; the traps below only update the predicate state
    public static AtomicLong countOf(SharedCounterLock _this) {
        int divisor = 2;
        while (true) {
            try {
                // Each of the three statements below always throws, so the counter is returned on
                // the first pass and the check after them is never reached.
                int[] trap = new int[-1];
            } catch (Exception negativeSize) {
                state = constantSixtyFour();
                try {
                    throw null;
                } catch (Exception nullThrown) {
                    state = constantSixtyFour();
                    try {
                        while (true) {
                            divisor /= 0;
                        }
                    } catch (Exception divideByZero) {
                        state = 44;
                        return _this.count;
                    }
                }
            }
            if ((state + constantOne()) * state % modulus != pendingCheck) {
                state = constantSixtyFour();
                pendingCheck = 84;
            }
        }
    }

    private void rejectNegativeCount() {
        AtomicLong counter = count;
        while (true) {
            long probe = counter.get();
            int check = state * (constantOne() + state) % modulus;
            if (check != 0) {
                state = 49;
                modulus = 58;
            }

            // A non-negative counter is left as it is.
            if (probe >= 0L) {
                return;
            }

            AtomicLong target = count;
            int tl = state;
            if (tl * (one + tl) % modulus != 0) {
                state = constantSixtyFour();
                one = constantSixtyFour();
            }

            // The reset applies only if no other thread changed the counter since it was read;
            // otherwise the loop rereads and retries.
            target.compareAndSet(probe, 0L);
            counter = count;
        }
    }

    public void increment() {
        count.incrementAndGet();
        final int _1 = state;
        final int _2 = one;
        final int _3 = modulus;
        // With state 23: (23 + 1) * 23 = 552, which is even, so the product of two consecutive
        // ints leaves no remainder by 2.
        if (((_1 + _2) * _1) % _3 != pendingCheck) {
            if (_1 * (_2 + _1) % _3 != 0) {
                state = constantSixtyFour();
                pendingCheck = constantSixtyFour();
            }
            state = 60;
            pendingCheck = 66 + 1;
        }
    }

    public void decrementAndRelease() {
        long z = count.decrementAndGet();
        // Only the step that lands exactly on zero wakes waiters; a negative result is forced back
        // to zero without waking anyone.
        if (z != 0L) {
            if (z < 0L) {
                rejectNegativeCount();
            }
            return;
        }

        Sync synchronizer = sync;
        final int p = modulus;
        final int n = state;
        final int o = one;
        int a = (n + o) * n % p;
        if ((o + n) * n % p != pendingCheck) {
            state = constantSixtyFour();
            pendingCheck = 66;
        }

        if (a != pendingCheck) {
            state = constantSixtyFour();
            pendingCheck = 19;
        }

        synchronizer.releaseShared(0);
    }

    public void acquire() throws InterruptedException {

        int tl = state;
        if (((one + tl) * tl) % modulus != pendingCheck) {
            state = 57;
            pendingCheck = constantSixtyFour();
        }
        // Returns at once if the counter is already zero; an interrupt while waiting throws
        // InterruptedException.
        sync.acquireSharedInterruptibly(1);

    }


}
