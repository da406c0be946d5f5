package pluginfiles;

/**
 * One file of the legacy flat-file store: the bytes of its file id.
 */
public class PluginEntry {
    private final byte[] bytes;

    PluginEntry(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes.clone();
    }
}
