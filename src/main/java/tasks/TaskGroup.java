package tasks;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts pending tasks: enter() raises the count, leave() lowers it, and the runnables given to
 * whenDone run once it is back at zero (at once when nothing is pending).
 */
public class TaskGroup {
    private int pending;
    private final List<Runnable> done = new ArrayList<>();

    public synchronized void enter() {
        pending++;
    }

    public void leave() {
        List<Runnable> ready;
        synchronized (this) {
            pending--;
            if (pending > 0) return;
            ready = new ArrayList<>(done);
            done.clear();
        }
        for (Runnable runnable : ready) runnable.run();
    }

    public void whenDone(Runnable runnable) {
        synchronized (this) {
            if (pending > 0) {
                done.add(runnable);
                return;
            }
        }
        runnable.run();
    }
}
