// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

public final class AdobeError {
    public static final AdobeError EXTENSION_NOT_INITIALIZED = new AdobeError("extension.not_initialized");

    private final String errorName;

    private AdobeError(String errorName) {
        this.errorName = errorName;
    }

    public String getErrorName() {
        return errorName;
    }
}
