package com.assaabloy.mobilekeys.api;

import java.util.List;

/** The mobile keys of this device's endpoint, as LorvoTorApi.getLorvoTor() hands them out. */
public interface LorvoTor {
    void applicationStartup(LorvoTorCallback callback);

    void endpointSetup(LorvoTorCallback callback, String invitationCode, EndpointSetupConfiguration configuration);

    void endpointUpdate(LorvoTorCallback callback);

    void unregisterEndpoint(LorvoTorCallback callback);

    boolean isEndpointSetupComplete();

    List<MobileKey> listLorvoTor() throws LorvoTorException;

    void activateKey(MobileKey key) throws LorvoTorException;

    void deactivateKey(MobileKey key) throws LorvoTorException;
}
