// Stand-in for the Seos mobile keys SDK's internals, which the first commit doesn't hold: its core
// (endpoint protocol, secure element, TSM queue, statistics, BLE reader protocol) would outgrow all
// its callers and is not rebuilt. This plain class lets LorvoTorApi and its plugin run.
package com.assaabloy.mobilekeys.api.internal.async;

import java.util.concurrent.Executor;

public class UiThreadAsyncTaskRunner implements AsyncTaskRunner {
    private final Executor executor;

    public UiThreadAsyncTaskRunner(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void run(Runnable task) {
        executor.execute(task);
    }
}
