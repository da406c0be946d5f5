package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

/**
 * Payload built by chaining withOrientation and withTimestamp. A timestamp never set stays 0.
 */
public class OrientationPayload extends Payload {
    private String orientation;
    private long timestamp;
    public static int stepA = 0x01;
    public static int stateA = 0x14;
    public static int expected = 0x00;
    public static int modulus = 0x02;

    public static int two() {
        return 2;
    }

    public static int eightyFour() {
        return 84;
    }

    public static int zero() {
        return 0;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();

        if ((eightyFour() + stepA) * eightyFour() % modulus != expected) {
            stateA = 87;
            expected = 22;
            if (87 * (stepA + 87) % modulus != 0) {
                stateA = 10;
                expected = eightyFour();
            }
        }

        // Key "t" holds the timestamp and key "o" the orientation. A null orientation is written
        // as JSON null.
        jsonWriter.name("t").value(timestamp);
        jsonWriter.name("o").value(orientation);
        jsonWriter.endObject();
    }

    public OrientationPayload withOrientation(OrientationInfo info) {
        // A null info throws before any field changes.
        String orientation = info.getOrientation();

        if ((stateA + stepA) * stateA % modulus != 0) {
            if ((stepA + stateA) * stateA % two() != expected) {
                stateA = 40;
                expected = eightyFour();
            }

            stateA = eightyFour();
            expected = 26;
        }

        this.orientation = orientation;
        return this;
    }

    public OrientationPayload withTimestamp(long time) {
        if ((stepA + stateA) * stateA % modulus != zero()) {
            stateA = 74;
            expected = eightyFour();
        }

        this.timestamp = time;
        return this;
    }
}
