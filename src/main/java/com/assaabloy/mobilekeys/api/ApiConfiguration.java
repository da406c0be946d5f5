package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.analytics.AnalyticsConfiguration;

/** What the app tells the SDK about itself: its application id and description. */
public final class ApiConfiguration {
    private final String applicationId;
    private final String applicationDescription;

    private ApiConfiguration(String applicationId, String applicationDescription) {
        this.applicationId = applicationId;
        this.applicationDescription = applicationDescription;
    }

    public String applicationId() {
        return applicationId;
    }

    /** No NFC parameters are set through the builder. */
    public Object nfcParameters() {
        return null;
    }

    /** No network parameters are set through the builder. */
    public Object networkParameters() {
        return null;
    }

    public AnalyticsConfiguration analyticsConfiguration() {
        return new AnalyticsConfiguration();
    }

    public static final class Builder {
        private String applicationId;
        private String applicationDescription;

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setApplicationDescription(String applicationDescription) {
            this.applicationDescription = applicationDescription;
            return this;
        }

        public ApiConfiguration build() {
            return new ApiConfiguration(applicationId, applicationDescription);
        }
    }
}
