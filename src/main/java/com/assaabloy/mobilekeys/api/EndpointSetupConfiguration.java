package com.assaabloy.mobilekeys.api;

/** Options of an endpoint setup; the plugin uses the defaults. */
public final class EndpointSetupConfiguration {
    private EndpointSetupConfiguration() {
    }

    public static final class Builder {
        public EndpointSetupConfiguration build() {
            return new EndpointSetupConfiguration();
        }
    }
}
