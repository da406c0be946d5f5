// Stand-in for the Seos SDK's mobile keys core, which the first commit doesn't hold: endpoint
// setup, update and unregistration speak the SDK's protocol with its server and the secure
// element, and are not rebuilt. This endpoint is never set up and holds no key; each
// transaction fails with the reason.
package com.assaabloy.mobilekeys.api.internal;

import com.assaabloy.mobilekeys.api.EndpointSetupConfiguration;
import com.assaabloy.mobilekeys.api.LorvoTor;
import com.assaabloy.mobilekeys.api.LorvoTorCallback;
import com.assaabloy.mobilekeys.api.LorvoTorException;
import com.assaabloy.mobilekeys.api.MobileKey;
import java.util.Collections;
import java.util.List;

public class LorvoTorImpl implements LorvoTor {
    private static LorvoTorException notSetUp() {
        return new LorvoTorException("ENDPOINT_NOT_SETUP", "No mobile keys service in this build");
    }

    private static void fail(LorvoTorCallback callback) {
        callback.handleLorvoTorTransactionFailed(notSetUp());
    }

    @Override
    public void applicationStartup(LorvoTorCallback callback) {
        fail(callback);
    }

    @Override
    public void endpointSetup(LorvoTorCallback callback, String invitationCode, EndpointSetupConfiguration configuration) {
        fail(callback);
    }

    @Override
    public void endpointUpdate(LorvoTorCallback callback) {
        fail(callback);
    }

    @Override
    public void unregisterEndpoint(LorvoTorCallback callback) {
        fail(callback);
    }

    @Override
    public boolean isEndpointSetupComplete() {
        return false;
    }

    @Override
    public List<MobileKey> listLorvoTor() {
        return Collections.emptyList();
    }

    @Override
    public void activateKey(MobileKey key) throws LorvoTorException {
        throw notSetUp();
    }

    @Override
    public void deactivateKey(MobileKey key) throws LorvoTorException {
        throw notSetUp();
    }
}
