// Stand-in for Adobe's Mobile SDK (com.adobe.marketing.mobile), which no registry here serves: an
// analytics and ad-targeting service, not rebuilt. It keeps what it is told and answers from that.
package com.adobe.marketing.mobile;

import android.app.Application;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MobileCore {
    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;
    private static String pushIdentifier;
    private static boolean lifecycleRunning;
    private static final List<String> tracked = new ArrayList<>();
    private static final Map<String, Object> privacyData = new HashMap<>();

    private MobileCore() {}

    public static void setApplication(Application app) { application = app; }

    public static Application getApplication() { return application; }

    public static void setLogLevel(LoggingMode mode) { logLevel = mode; }

    public static LoggingMode getLogLevel() { return logLevel; }

    public static void configureWithAppID(String id) {
        appId = id;
        Identity.configured();
    }

    static String appId() { return appId; }

    /** Calls back once an application is set; the SDK has then started. */
    public static void start(AdobeCallback<?> callback) {
        if (application != null && callback != null) callback.call(null);
    }

    public static void lifecycleStart(Map<String, String> additionalData) {
        lifecycleRunning = true;
    }

    public static void lifecyclePause() { lifecycleRunning = false; }

    public static boolean isLifecycleRunning() { return lifecycleRunning; }

    public static void trackAction(String action, Map<String, String> contextData) {
        tracked.add("action " + action + (contextData == null ? "" : " " + contextData));
    }

    public static void trackState(String state, Map<String, String> contextData) {
        tracked.add("state " + state + (contextData == null ? "" : " " + contextData));
    }

    /** The states and actions tracked so far, in order. */
    public static List<String> getTracked() { return tracked; }

    /** Null or empty data is ignored. */
    public static void collectPii(Map<String, String> data) { if (data != null) privacyData.putAll(data); }

    public static void collectMessageInfo(Map<String, Object> data) { if (data != null) privacyData.putAll(data); }

    /** What collectPii and collectMessageInfo were given. */
    public static Map<String, Object> getPrivacyData() { return privacyData; }

    public static void setPushIdentifier(String id) { pushIdentifier = id; }

    public static String getPushIdentifier() { return pushIdentifier; }
}
