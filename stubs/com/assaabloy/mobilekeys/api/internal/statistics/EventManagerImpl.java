// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.statistics;

import android.content.Context;
import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.internal.connectivity.NetworkStateChecker;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DgHelper;
import com.assaabloy.mobilekeys.api.internal.tsm.EventCallback;
import java.util.List;

public class EventManagerImpl implements EventManager {
    public EventManagerImpl(Context context, DeviceHelper deviceHelper, NetworkStateChecker networkStateChecker,
            String applicationId, ApiConfiguration apiConfiguration, EventCallback eventCallback,
            List<StatisticsCollector> collectors, DgHelper dgHelper) {
    }
}
