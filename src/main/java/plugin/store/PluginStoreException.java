/*
 * Store exception for the plugin store, built from either a message or an underlying cause.
 */
package plugin.store;

import app.cardstore.StoreException;

public class PluginStoreException extends StoreException {
    public PluginStoreException(String message) {
        super(message);
    }

    public PluginStoreException(Throwable cause) {
        super(cause);
    }
}
