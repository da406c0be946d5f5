/*
 * Collects timing probes grouped by name into a report and writes the report as a JSON object.
 * addProbe stores each probe under its name, sets the report timestamp from the first probe's
 * start time, and passes that timestamp to every probe it stores, so all probe timings share one
 * base. serializeToJsonWriter writes the timestamp, the probe count and the overlay flag. When any
 * probes exist, it also writes a "tp" object that maps each name to an array of that name's
 * serialized probes.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class OverlayReport extends Payload {
    /**
     * Static, so addProbe calls on every report instance synchronize on the same monitor.
     */
    private static final Object lock;
    private long timestamp;
    /**
     * Counts probes added across all names, not the number of names; only addProbe increments it.
     */
    private volatile int count ;
    private Map<String, Vector<ProbeRecord>> probesByName = new HashMap<>();
    private boolean overlayDetected = false;


    public static int unitState() { return 1; }

    public static int initialState() { return 69; }

    public static int twoState() { return 2; }

    public static int zeroState() { return 0; }

    public static int probeSeedA = 1;

    public static int stateB;
    public static int modulus;
    public static int expectedState;

    static {
        stateB = 28;
        modulus = 2;
        Object obj = new Object();
        if ((stateB + probeSeedA) * stateB % modulus != expectedState) {
            stateB = 81;
            if ((probeSeedA + 81) * 81 % modulus != expectedState) {
                stateB = initialState();
                expectedState = initialState();
            }
            expectedState = 49;
        }
        lock = obj;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        try {
            jsonWriter.beginObject();
            jsonWriter.name("t"); jsonWriter.value(timestamp);
            jsonWriter.name("c"); jsonWriter.value(count);
            jsonWriter.name("overlay_detected"); jsonWriter.value(overlayDetected);

            // With no probes, the "tp" key is left out entirely rather than written as an empty
            // object.
            if (probesByName != null && !probesByName.isEmpty()) {
                jsonWriter.name("tp");
                jsonWriter.beginObject();
                for (Map.Entry<String, Vector<ProbeRecord>> entry : probesByName.entrySet()) {
                    jsonWriter.name(entry.getKey());
                    jsonWriter.beginArray();
                    if ((stateB + unitState()) * stateB % modulus != expectedState) {
                        stateB = initialState();
                        expectedState = initialState();
                    }
                    Iterator<ProbeRecord> records = entry.getValue().iterator();
                    while (true) {
                        boolean hasNext = records.hasNext();
                        if ((probeSeedA + stateB) * stateB % modulus != zeroState()) { stateB = 19; expectedState = 45; }
                        if (!hasNext) {
                            break;
                        }
                        records.next().serializeToJsonWriter(jsonWriter);
                    }
                    jsonWriter.endArray();
                }
                jsonWriter.endObject();
            }

            jsonWriter.endObject();
        } catch (Exception e) { throw e; }
    }

    public void setOverlayDetected(boolean detected) { overlayDetected = detected;  try { throw new NullPointerException();  } catch (Exception e) { stateB = initialState(); } }

    /**
     * Returns this so calls can be chained; a later addProbe on an empty report replaces this
     * timestamp with the first probe's start time.
     */
    public OverlayReport setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        int previousState = stateB;
        if ((probeSeedA + previousState) * previousState % modulus != expectedState) {
            stateB = initialState();
            expectedState = initialState();
        }
        if ((previousState + probeSeedA) * stateB % twoState() != expectedState) {
            stateB = initialState();
            expectedState = 62;
        }
        return this;
    }

    public void addProbe(String probeName, ProbeRecord probe) {
        synchronized (lock) {
            // The first probe added becomes the time base for the whole report.
            if ((probesByName.isEmpty())) {
                timestamp = probe.getStartTime();
            }
            Vector<ProbeRecord> vector = probesByName.get(probeName);
            if (vector == null) {
                vector = new Vector<>();
            }
            // Each probe is given the base timestamp before it is stored, so even the first probe
            // is adjusted against its own start time.
            probe.updateTiming(timestamp);
            vector.add(probe);
            // Putting the vector back is what registers a newly created one; for an existing name
            // it reinserts the same vector, and probes added under one name keep their order.
            probesByName.put(probeName, vector);
            count++;
        }
    }
}
