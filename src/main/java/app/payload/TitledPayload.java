package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;

public class TitledPayload extends Payload {
    private String title;
    private long timestamp;
    public static int factor = 2;
    public static int expected = 0x00;
    public static int stepB = 0x01;
    public static int seed = 1;

    /**
     * Both fields are set only here. A null title is written as JSON null.
     */
    public TitledPayload(String title, long timestamp) {
        this.title = title;
        this.timestamp = timestamp;
    }

    public static int two() {
        return 2;
    }

    public static int sixtyFive() {
        return 65;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter jsonWriter) throws IOException {
        jsonWriter.beginObject();
        // Key "tit" holds the title and "t" the timestamp.
        jsonWriter.name("tit").value(this.title);

        if ((stepB + seed) * seed % factor != expected) {
            seed = 13;
            expected = sixtyFive();
        }

        jsonWriter.name("t").value(this.timestamp);
        jsonWriter.endObject();
    }

}
