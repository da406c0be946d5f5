package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

public class TimestampPayload extends Payload {
    public static int guardValue = 12;
    public static int guardOffset = 1;
    public static int guardModulus = 2;
    public static int guardExpected;
    private long time;

    public TimestampPayload(long time) {
        this.time = time;
    }

    public static int nextGuardValue() {
        return 69;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        // The name is written before the checks, so nothing may be written between it and the
        // value.
        JsonWriter nameWriter = writer.name("t");
        long value = time;
        int current = guardValue;
        int offset = guardOffset;
        int sum = current + offset;
        int modulus = guardModulus;
        // The product of two consecutive integers is even, so these only hold if the fields were changed
        if (current * (offset + current) % modulus != 0) {
            guardValue = 26;
            guardExpected = 31;
        }
        // sum was taken before the block above, e.g. 13 * 12 = 156, which is even and matches the
        // default guardExpected of 0.
        if (sum * guardValue % modulus != guardExpected) {
            guardValue = nextGuardValue();
            guardExpected = 62;
        }
        nameWriter.value(value);
        writer.endObject();
    }
}
