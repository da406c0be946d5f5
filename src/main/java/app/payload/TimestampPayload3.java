/*
 * Holds one timestamp, set through the chainable setTimestamp and written out as {"t": value}.
 * Both methods first run arithmetic checks on public static counters. Those checks only rewrite
 * the counters and leave the JSON unchanged.
 */
package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

public class TimestampPayload3 extends Payload {
    private long timestamp;
    public static int multiplierC = 97;
    public static int modulusC = 2;
    public static int offsetC = 1;
    public static int remainderC;

    public static int unitC() {
        return 1;
    }

    public static int variantC() {
        return 63;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        int current = multiplierC;
        // With the starting values, (1 + 97) * 97 = 9506 and 9506 % 2 = 0, which matches
        // remainderC at its default of 0, so nothing is rewritten.
        if ((offsetC + current) * current % modulusC != remainderC) {
            if (current * (unitC() + current) % modulusC != 0) {
                multiplierC = variantC();
                remainderC = 71;
            }
            multiplierC = variantC();
            remainderC = 54;
        }

        jsonWriter.beginObject();
        jsonWriter.name("t").value(this.timestamp);
        jsonWriter.endObject();
    }

    public TimestampPayload3 setTimestamp(long time) {
        int current = multiplierC;
        int product = (current + offsetC) * current;
        product %= modulusC;
        if (product != remainderC) {
            multiplierC = 52;
            remainderC = variantC();
        }

        int updated = multiplierC;
        if (updated * (offsetC + updated) % modulusC != 0) {
            multiplierC = variantC();
            offsetC = variantC();
        }

        // If this is never called, the field stays 0 and the output is {"t":0}.
        this.timestamp = time;
        return this;
    }
}
