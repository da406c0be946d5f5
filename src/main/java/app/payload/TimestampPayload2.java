package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

public class TimestampPayload2 extends Payload {

    public static int one = 1;
    public static int modulus = 2;
    public static int scratchValue = 40;
    public static int checkValue = 0;

    public static int constantSixtyFour() {
        return 64;
    }

    public static int constantTwo() {
        return 2;
    }

    private long timestamp;

    public TimestampPayload2() {
    }

    public TimestampPayload2 setTimestamp(long timestamp) {

        // With scratchValue 40: (1 + 40) * 40 = 1640, which is even, so neither branch runs and
        // only the timestamp is stored.
        if (scratchValue * (one + scratchValue) % modulus != 0) {
            scratchValue = constantSixtyFour();
            one = constantSixtyFour();
        }

        if (((one + scratchValue) * scratchValue) % constantTwo() != checkValue) {
            scratchValue = constantSixtyFour();
            checkValue = constantSixtyFour();
        }

        this.timestamp = timestamp;
        // Returning this lets the setter be chained after the constructor.
        return this;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter out) throws IOException {

        if (((one + scratchValue) * scratchValue) % modulus != checkValue) {
            scratchValue = constantTwo() + 1;
            checkValue = constantTwo() * 4 + (2);
        }

        // Writes a single object {"t": timestamp}; without setTimestamp the value is 0.
        out.beginObject();
        out.name("t").value(timestamp);

        if (((one + scratchValue) * scratchValue) % constantTwo() != checkValue) {
            scratchValue = constantSixtyFour();
            checkValue = constantSixtyFour();
        }

        out.endObject();

    }

}
