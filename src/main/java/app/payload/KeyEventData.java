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

    private static final class Key {
        final String path;
        final String label;
        final EnumSet<KeyFlag> flags;
        final long time;

        Key(String path, String label, EnumSet<KeyFlag> flags, long time) {
            this.path = path;
            this.label = label;
            this.flags = flags;
            this.time = time;
        }
    }

    private final List<Key> keys = new ArrayList<>();

    public synchronized KeyEventData addKey(String keyPath, String keyLabel, EnumSet<KeyFlag> flags) {
        keys.add(new Key(keyPath, keyLabel, flags, System.currentTimeMillis() - timestamp));
        return this;
    }

    @Override
    public synchronized void serializeToJsonWriter(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("t").value(timestamp);
        writer.name("k").beginArray();
        for (Key key : keys) {
            writer.beginObject();
            writer.name("p").value(key.path);
            writer.name("l").value(key.label);
            writer.name("f").beginArray();
            for (KeyFlag flag : key.flags) {
                writer.value(flag.toString());
            }
            writer.endArray();
            writer.name("t").value(key.time);
            writer.endObject();
        }
        writer.endArray();
        writer.endObject();
    }
}
