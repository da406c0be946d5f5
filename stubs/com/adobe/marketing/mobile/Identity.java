// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

import java.security.SecureRandom;

public final class Identity {
    private static String experienceCloudId;

    private Identity() {}

    public static void registerExtension() {}

    /** A configured SDK gets its visitor id once, 38 digits as Adobe's are. */
    static void configured() {
        if (experienceCloudId != null) return;
        SecureRandom random = new SecureRandom();
        StringBuilder id = new StringBuilder();
        while (id.length() < 38) id.append(random.nextInt(10));
        experienceCloudId = id.toString();
    }

    public static void getExperienceCloudId(AdobeCallback<String> callback) {
        if (experienceCloudId == null && callback instanceof AdobeCallbackWithError) {
            ((AdobeCallbackWithError<String>) callback).fail(AdobeError.EXTENSION_NOT_INITIALIZED);
        } else {
            callback.call(experienceCloudId);
        }
    }

    /** The visitor id as a URL query (null before configuration). */
    public static void getUrlVariables(AdobeCallback<String> callback) {
        callback.call(experienceCloudId == null ? null
                : "adobe_mc=TS%3D" + System.currentTimeMillis() / 1000 + "%7CMCMID%3D" + experienceCloudId);
    }
}
