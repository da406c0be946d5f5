package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.util.List;

/** Events that listeners record from other threads, and waiting for one of them. */
public final class Events {
    private Events() {}

    public static void add(List<String> events, String event) {
        synchronized (events) {
            events.add(event);
            events.notifyAll();
        }
    }

    /** Runs the main looper until the event is recorded; at most 5 s. */
    public static void await(List<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (events) {
            while (!events.contains(event) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                events.wait(50);
            }
            assertTrue(event + " in " + events, events.contains(event));
        }
    }
}
