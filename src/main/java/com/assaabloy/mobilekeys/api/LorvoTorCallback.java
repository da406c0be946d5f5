package com.assaabloy.mobilekeys.api;

/** The end of an asynchronous mobile keys transaction. */
public interface LorvoTorCallback {
    void handleLorvoTorTransactionCompleted();

    void handleLorvoTorTransactionFailed(LorvoTorException exception);
}
