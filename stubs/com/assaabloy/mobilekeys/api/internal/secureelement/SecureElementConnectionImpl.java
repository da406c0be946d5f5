// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.secureelement;

import android.content.Context;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

public class SecureElementConnectionImpl {
    public SecureElementConnectionImpl(Context context) {
    }

    /** The secure element is the device's part: none answers here. */
    public SecureElementConnection createConnection(EventManager eventManager) {
        return new SecureElementConnection() {
        };
    }
}
