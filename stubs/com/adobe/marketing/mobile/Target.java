// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
// With no Target server, no offer is ever delivered: a location's content is its request's
// default content, and a prefetch keeps the location names it was given.
package com.adobe.marketing.mobile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Target {
    private static String thirdPartyId;
    private static final Map<String, TargetParameters> prefetched = new LinkedHashMap<>();
    private static final List<String> clicked = new ArrayList<>();

    private Target() {}

    public static void registerExtension() {}

    public static String extensionVersion() { return "1.0.0"; }

    public static void getThirdPartyId(AdobeCallback<String> callback) { callback.call(thirdPartyId); }

    public static void setThirdPartyId(String id) { thirdPartyId = id; }

    public static void locationClicked(String name, TargetParameters parameters) { clicked.add(name); }

    public static List<String> getClickedLocations() { return clicked; }

    /** Calls back with null on success, or with the error's text when no app id is configured. */
    public static void prefetchContent(List<TargetPrefetch> prefetches, TargetParameters parameters,
                                       AdobeCallback<String> callback) {
        if (MobileCore.appId() == null) {
            callback.call("Target is not configured");
            return;
        }
        for (TargetPrefetch prefetch : prefetches) prefetched.put(prefetch.name, prefetch.parameters);
        callback.call(null);
    }

    public static Map<String, TargetParameters> getPrefetched() { return prefetched; }

    public static void clearPrefetchCache() { prefetched.clear(); }

    public static void retrieveLocationContent(List<TargetRequest> requests, TargetParameters parameters) {
        for (TargetRequest request : requests) request.contentCallback.call(request.defaultContent);
    }

    /** Forgets the visitor's third-party id. */
    public static void resetExperience() { thirdPartyId = null; }
}
