package startup;

import bridgeerror.BridgeException;

/**
 * The BLE or HCE library could not be started.
 */
public class InitException extends BridgeException {
    public InitException(String error) {
        super(error);
    }
}
