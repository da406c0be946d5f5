package pluginfiles;

import android.content.Context;
import push.bridge.ByteCodec;

/**
 * Reads the names of the legacy flat-file store (storage.FileStorage), which names each file by
 * the Base64 text of its file id.
 */
public class PluginReader {
    public PluginReader(Context context) {
    }

    /** The entry a stored name stands for; null when the name is no file id's text. */
    public PluginEntry readEntry(String name) {
        try {
            return new PluginEntry(ByteCodec.decode(name));
        } catch (RuntimeException e) {
            return null;
        }
    }
}
