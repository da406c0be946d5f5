// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

import java.util.Map;

public final class TargetParameters {
    final Map<String, String> parameters;
    final Map<String, String> profileParameters;

    private TargetParameters(Builder builder) {
        parameters = builder.parameters;
        profileParameters = builder.profileParameters;
    }

    public static final class Builder {
        private Map<String, String> parameters;
        private Map<String, String> profileParameters;

        public Builder parameters(Map<String, String> value) {
            parameters = value;
            return this;
        }

        public Builder profileParameters(Map<String, String> value) {
            profileParameters = value;
            return this;
        }

        public TargetParameters build() { return new TargetParameters(this); }
    }
}
