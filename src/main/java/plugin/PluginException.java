package plugin;

import sdk.model.SdkStatus;
import telmerex.sdk.core.BaseSdkException;

/**
 * A failure of the reader plugin, with the status that says why.
 */
public class PluginException extends BaseSdkException {
    public PluginException(SdkStatus status) {
        super(status);
    }

    public PluginException(SdkStatus status, Throwable cause) {
        super(status, cause);
    }
}
