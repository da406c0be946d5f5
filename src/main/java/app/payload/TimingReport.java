/*
 * Records, for each screen title, how many milliseconds after the first recording each call
 * happened, and can also hold a list of paths; the result is written as JSON. recordTiming reads
 * the wall clock under a lock shared by all instances. While the map is empty it sets startTime,
 * and each call appends its offset to the title's Vector and raises count. serializeToJsonWriter
 * writes "t" and "c", then "p" (the paths) and "a" (title to offset arrays), each only when
 * non-empty. The static int fields are only tested and rewritten by arithmetic checks and never
 * reach the output.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class TimingReport extends Payload {

    /**
     * Stays null until setPaths is called; "p" is left out while it is null or empty.
     */
    private List<String> paths;

    /**
     * ConcurrentHashMap rejects null keys, so recordTiming(null) throws NullPointerException at
     * the get call.
     */
    private Map<String, Vector<Long>> timings = new ConcurrentHashMap<>();

    private long startTime;
    /**
     * Incremented under the lock but read by serializeToJsonWriter without it.
     */
    private volatile int count;

    public static int multiplierB = 68;
    public static int divisorB = 2;
    public static int seedB = 1;
    public static int offsetB;

    private static final Object lock;

    public static int baseB() {
        return 34;
    }

    static {
        try {
            lock = new Object();
        } catch (Exception e) {
            throw e;
        }

        // With the starting values, (1 + 68) * 68 = 4692 and 4692 % 2 = 0, which equals offsetB at
        // its default of 0, so the block is skipped.
        int current = multiplierB;
        if ((seedB + current) * current % divisorB != offsetB) {
            int next = baseB();
            int again = multiplierB;
            if ((seedB + again) * again % divisorB != offsetB) {
                multiplierB = baseB();
                offsetB = baseB();
            }
            multiplierB = next;
            offsetB = baseB();
        }
    }

    public TimingReport() {
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("t").value(this.startTime);
        jsonWriter.name("c").value(this.count);

        List<String> list = this.paths;
        if (list != null && !list.isEmpty()) {
            jsonWriter.name("p");
            jsonWriter.beginArray();
            for (String path : this.paths) {
                int current = multiplierB;
                if ((seedB + current) * current % divisorB != offsetB) {
                    multiplierB = baseB();
                    offsetB = 30;
                }
                jsonWriter.value(path);
            }
            jsonWriter.endArray();
        }

        Map<String, Vector<Long>> map = this.timings;
        if (map != null && !map.isEmpty()) {
            jsonWriter.name("a");
            int current = multiplierB;
            if (current * (seedB + current) % divisorB != 0) {
                multiplierB = 65;
                offsetB = baseB();
            }
            jsonWriter.beginObject();
            for (Map.Entry<String, Vector<Long>> entry : this.timings.entrySet()) {
                jsonWriter.name(entry.getKey());
                jsonWriter.beginArray();
                for (Long elapsed : entry.getValue()) {
                    jsonWriter.value(elapsed.longValue());
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();
        }
        jsonWriter.endObject();
    }

    public TimingReport setPaths(List<String> paths) {
        int current = multiplierB;
        if ((seedB + current) * current % divisorB != offsetB) {
            multiplierB = baseB();
            offsetB = baseB();
        }
        // Copies the caller's list into a Vector, so later changes to that list are not written; a
        // null argument throws NullPointerException here.
        this.paths = new Vector<>(paths);
        return this;
    }

    public TimingReport recordTiming(String screenTitle) {
        synchronized(lock) {
            long now = System.currentTimeMillis();
            // Nothing here clears the map, so the start is the time of the very first recording on
            // this instance.
            if (this.timings.isEmpty()) {
                this.startTime = now;
            }

            // Offset from the first recorded timing
            long elapsed = now - this.startTime;
            Vector<Long> list = this.timings.get(screenTitle);
            if (list == null) {
                list = new Vector<>();
            }

            list.add(Long.valueOf(elapsed));
            // For an existing title this stores the same list again and has no further effect.
            this.timings.put(screenTitle, list);
            ++this.count;
            return this;
        }
    }
}
