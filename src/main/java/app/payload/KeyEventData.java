package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/** The keys pressed on one page: field, key and flags, with the time from the first key. */
public class KeyEventData extends Payload {
    public enum KeyFlag { INSERT, DELETE }

    private final long timestamp = System.currentTimeMillis();

    private final List<Object[]> keys = new ArrayList<>();

    public synchronized KeyEventData addKey(String keyPath, String keyLabel, EnumSet<KeyFlag> flags) {
        keys.add(new Object[] {keyPath, keyLabel, flags, System.currentTimeMillis() - timestamp});
        return this;
    }

    @Override
    public synchronized void serializeToJsonWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("t").value(timestamp);
        writer.name("k").beginArray();
        for (Object[] key : keys) {
            writer.beginObject();
            writer.name("p").value((String) key[0]);
            writer.name("l").value((String) key[1]);
            writer.name("f").beginArray();
            for (Object flag : (EnumSet<?>) key[2]) {
                writer.value(flag.toString());
            }
            writer.endArray();
            writer.name("t").value((Long) key[3]);
            writer.endObject();
        }
        writer.endArray();
        writer.endObject();
    }
}
