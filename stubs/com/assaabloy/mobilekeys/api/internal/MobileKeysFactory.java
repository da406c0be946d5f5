// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.LorvoTor;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.internal.async.AsyncTaskRunner;
import com.assaabloy.mobilekeys.api.internal.statistics.EventManager;
import com.assaabloy.mobilekeys.api.internal.tsm.EventCallback;
import com.assaabloy.mobilekeys.api.internal.tsm.SeosTsmCommand;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import java.util.Queue;

public interface MobileKeysFactory {
    LorvoTor getLorvoTor();

    AsyncTaskRunner createAsyncTaskRunner();

    EventManager createEventManager(EventCallback eventCallback);

    ReaderConnectionController createReaderConnectionController();

    SecureElementConnection createJaldeRex(EventManager eventManager);

    Queue<SeosTsmCommand> createSeosTsmCommunicationQueue();
}
