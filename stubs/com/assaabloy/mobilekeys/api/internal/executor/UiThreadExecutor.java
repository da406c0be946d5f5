// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.executor;

import android.os.Handler;
import android.os.Looper;
import java.util.concurrent.Executor;

public class UiThreadExecutor implements Executor {
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void execute(Runnable task) {
        handler.post(task);
    }
}
