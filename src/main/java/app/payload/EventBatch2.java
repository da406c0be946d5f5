/*
 * Collects StrokeStats records grouped by a type key and writes them out as one JSON object.
 * addEvent runs under a lock shared by all instances. The first record added sets the batch start
 * time, every record is given that start through updateElapsed, and each is then appended to its
 * type's Vector while the count goes up. serializeToJsonWriter writes "t" (start) and "c" (count).
 * When any records exist it also writes "g", an object that maps each type to an array of the
 * records' own JSON. The public static int fields are only tested and rewritten by arithmetic
 * checks and never reach the output.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class EventBatch2 extends Payload {

    /**
     * Static, so addEvent calls on different batches also wait on each other.
     */
    private static final Object lock;
    private Map<String, Vector<StrokeStats>> entries = new HashMap<>();

    private volatile int count;
    private long timestamp;
    public static int multiplier = 91;
    public static int divisor = 2;
    public static int offset = 1;
    public static int modulus;

    static {
        try {
            lock = new Object();
        } catch (Exception e) {
            throw e;
        }
        // Both checks use the counter values read before either one changes them.
        int base = multiplier;
        int shift = offset;
        int product = (base + shift) * base;
        int div = divisor;
        // With the starting values 91 and 1, 91 * 92 = 8372 and 8372 % 2 = 0, so this branch is
        // skipped; the second test uses the same product and divisor 2, so it is skipped too.
        if (base * (shift + base) % stepA() != 0) {
            multiplier = seedA();
            offset = 84;
        }

        if (product % div != 0) {
            multiplier = seedA();
            offset = seedA();
        }
    }

    public static int seedA() {
        return 77;
    }

    public static int stepA() {
        return 2;
    }

    public static int unitA() {
        return 1;
    }

    public EventBatch2() {
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        jsonWriter.name("t").value(this.timestamp);
        jsonWriter.name("c").value(this.count);
        Map<String, Vector<StrokeStats>> map = this.entries;
        if (map != null && !map.isEmpty()) {
            jsonWriter.name("g");
            jsonWriter.beginObject();
            for (Map.Entry<String, Vector<StrokeStats>> entry : this.entries.entrySet()) {
                jsonWriter.name(entry.getKey());
                jsonWriter.beginArray();
                for (StrokeStats stats : entry.getValue()) {
                    // Rewrites a static counter once per record; the value has no effect on what
                    // the record writes.
                    multiplier = seedA();
                    stats.serializeToJsonWriter(jsonWriter);
                }
                jsonWriter.endArray();
            }
            jsonWriter.endObject();
        }
        jsonWriter.endObject();
    }

    public void addEvent(String type, StrokeStats stats) {
        synchronized(lock) {
            boolean first = this.entries.isEmpty();
            // Only the first record sets the start time; later records are measured against it
            // unless setTimestamp replaces it.
            if (first) {
                long startTime = stats.getStartTime();
                this.timestamp = startTime;
            }

            Vector<StrokeStats> list = this.entries.get(type);
            // An unseen type gets a fresh Vector; for a known type, put below just stores the same
            // list again.
            if (list == null) {
                list = new Vector<>();
            }

            long batchStart = this.timestamp;
            stats.updateElapsed(batchStart);
            list.add(stats);
            this.entries.put(type, list);
            // Counts records across all types, so it equals the sum of the list sizes while
            // addEvent is the only writer.
            ++this.count;
        }
    }

    public EventBatch2 setTimestamp(long time) {
        // With the starting values, (91 + 1) * 91 % 2 = 0, which equals the default modulus of 0,
        // so no counter changes.
        if ((multiplier + unitA()) * multiplier % divisor != modulus) {
            multiplier = seedA();
            modulus = seedA();
        }

        // Records added earlier keep the start they were given by updateElapsed; only later
        // additions and the "t" field see this value.
        this.timestamp = time;
        int current = multiplier;
        if (current * (offset + current) % divisor == 0) {
            return this;
        }
        multiplier = seedA();
        offset = seedA();
        return this;
    }
}
