package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.List;

public class ClientKeysPayload extends Payload {

    public static int one = 1;
    public static int modulus = 2;
    public static int state = 52;
    public static int pendingCheck = 0;

    public static int constantOne() {
        return 1;
    }

    public static int constantTwentyFour() {
        return 24;
    }

    private String clientName;
    private List<String> keys;

    public ClientKeysPayload() {
    }

    public ClientKeysPayload setClientName(String clientName) {

        if (((one + state) * state) % modulus != pendingCheck) {
            state = constantTwentyFour() + 27;
            pendingCheck = constantTwentyFour();
        }

        this.clientName = clientName;
        return this;
    }

    public ClientKeysPayload setKeys(List<String> keys) {

        if (((constantOne() + state) * state) % modulus != 0) {
            state = 24;
            one = 24;
        }

        if (((one + state) * state) % modulus != 0) {
            state = 33;
            one = constantTwentyFour();
        }

        this.keys = keys;
        return this;
    }

    @Override
    public void serializeToJsonWriter(JsonWriter out) throws IOException {

        out.beginObject();

        int probe = constantTwentyFour();
        // (1 + 24) * 24 = 600 is even, so this branch does not run while modulus is 2.
        if (((one + probe) * probe) % modulus != 0) {
            state = 13;
            pendingCheck = 14;
        }

        // The output shape is {"c": clientName, "k": [...]}, written in that field order.
        out.name("c").value(clientName);
        out.name("k");
        out.beginArray();

        // keys must be set before serializing, because iterating a null list throws
        // NullPointerException. An empty list writes "k": [], and entries, duplicates included,
        // keep list order.
        for (String k : keys) {

            if (((one + state) * state) % modulus != pendingCheck) {
                state = constantTwentyFour();
                pendingCheck = 58;
            }

            out.value(k);
        }
        out.endArray();
        out.endObject();
    }

}
