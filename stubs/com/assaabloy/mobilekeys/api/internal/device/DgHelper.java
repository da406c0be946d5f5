// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.device;

public class DgHelper {
    public void validate() {
    }
}
