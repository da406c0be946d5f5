/*
 * Connects a Flutter method channel to the Adobe mobile SDK. onMethodCall routes each method name
 * to a private handler, which reads the call arguments, calls the SDK and answers the Result.
 * Handlers that wait on an SDK callback post their reply through mainHandler, so Flutter is
 * answered on the main looper whatever thread the callback runs on. init and lifecycleStart read
 * the application from the attached activity. When MobileCore.start completes, a null event goes
 * out on a second, event channel. retrieveLocationContent sends one Target request per location
 * and replies with a location-to-content map once a TaskGroup shows every callback has stored its
 * result.
 */
package adobe.mobile.bridge;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.AdobeCallbackWithError;
import com.adobe.marketing.mobile.AdobeError;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.Campaign;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobileServices;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.Target;
import com.adobe.marketing.mobile.TargetParameters;
import com.adobe.marketing.mobile.TargetPrefetch;
import com.adobe.marketing.mobile.TargetRequest;
import com.adobe.marketing.mobile.UserProfile;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.EventChannel.EventSink;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import tasks.TaskGroup;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdobeMobilePlugin implements ActivityAware, FlutterPlugin, MethodCallHandler {

    /**
     * Set on attach and reattach and cleared on both detach paths, so init and lifecycleStart need
     * a currently attached activity.
     */
    private Activity activity;
    private MethodChannel methodChannel;
    private EventChannel eventChannel;
    /**
     * Package-private so RequestCallback can post onto it. It is created in onAttachedToEngine, so
     * it exists before the method channel can deliver any call.
     */
    Handler mainHandler;
    /**
     * One instance serves two roles: it is registered on the event channel and used by init's
     * start callback, so the start event reaches whatever sink is listening then.
     */
    private final EventStreamHandler streamHandler = new EventStreamHandler();

    /**
     * Stringifies each value with toString, e.g. {"count": 3, "ok": true} becomes {"count": "3",
     * "ok": "true"}. A null map returns null instead of an empty map.
     */
    private Map<String, String> toStringMap(Map<String, Object> map) {
        if (map == null) return null;

        final Map<String, String> finalMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            finalMap.put(entry.getKey(), entry.getValue().toString());
        }
        return finalMap;
    }

    /**
     * A failure replies with the SDK error's name as the message.
     */
    private void getExperienceCloudId(final Result result) {
        Identity.getExperienceCloudId(new AdobeCallbackWithError<String>() {
            @Override
            public void fail(final AdobeError error) {
                // Both branches post to the main looper before touching Result, so the Flutter
                // reply never runs on the SDK's callback thread.
                AdobeMobilePlugin.this.mainHandler.post(new Runnable() {
                    public void run() {
                        result.error("Couldn't get Experience Cloud Id", error.getErrorName(), null);
                    }
                });
            }

            @Override
            public void call(final String value) {
                AdobeMobilePlugin.this.mainHandler.post(new Runnable() {
                    public void run() {
                        result.success(value);
                    }
                });
            }
        });
    }

    private void clearPrefetchCache(Result result) {
        Target.clearPrefetchCache();
        result.success(null);
    }

    private void collectMessageInfo(MethodCall call, Result result) {
        // The whole arguments object is cast to a raw Map and forwarded with its values
        // unconverted, unlike trackAction and trackState.
        final Map data = (Map) call.arguments;
        MobileCore.collectMessageInfo(data);
        result.success(null);
    }

    private void collectPii(MethodCall call, Result result) {
        // Takes the arguments as a String-to-String map without the toString conversion, so the
        // Dart side must already send string values.
        final Map<String, String> data = call.arguments();
        MobileCore.collectPii(data);
        result.success(null);
    }

    private void getTargetExtensionVersion(Result result) {
        final String version = Target.extensionVersion();
        result.success(version);
    }

    private void getTargetThirdPartyId(final Result result) {
        // This callback type has no failure branch, so the Result is answered only when the SDK
        // calls back with a value.
        Target.getThirdPartyId(new AdobeCallback<String>() {
            @Override
            public void call(final String value) {
                AdobeMobilePlugin.this.mainHandler.post(new Runnable() {
                    public void run() {
                        result.success(value);
                    }
                });
            }
        });
    }

    private void getUrlVariables(final Result result) {
        Identity.getUrlVariables(new AdobeCallback<String>() {
            @Override
            public void call(final String value) {
                AdobeMobilePlugin.this.mainHandler.post(new Runnable() {
                    public void run() {
                        // A null value becomes an empty string, so the Dart side always receives a
                        // String.
                        result.success(value != null ? value : "");
                    }
                });
            }
        });
    }

    private void init(MethodCall call, Result result) {
        try {
            final String appId = call.argument("appId");
            final String logLevel = call.argument("logLevel");
            // The argument is unboxed straight into a primitive boolean.
            final boolean initAssurance = call.argument("initAssurance");

            // The application is handed to the SDK before any extension is registered or the app
            // id is configured.
            MobileCore.setApplication(activity.getApplication());
            Target.registerExtension();

            // The log level is set before configureWithAppID, so configuration runs at the
            // requested verbosity.
            setLogLevel(logLevel);
            MobileCore.configureWithAppID(appId);
            Analytics.registerExtension();
            MobileServices.registerExtension();
            Campaign.registerExtension();
            Identity.registerExtension();
            Lifecycle.registerExtension();
            Signal.registerExtension();
            UserProfile.registerExtension();

            // Assurance registers only when the caller asks for it; startAssuranceSession relies
            // on this registration having happened.
            if (initAssurance) Assurance.registerExtension();

            // Once the SDK has started, begin the lifecycle and notify the start stream
            MobileCore.start(new AdobeCallback<Object>() {
                @Override
                public void call(Object o) {
                    MobileCore.lifecycleStart(null);
                    // The event carries no data; the stream only signals that start finished. If
                    // no Dart listener is subscribed at that moment, sendEvent drops it.
                    streamHandler.sendEvent(null);
                }
            });

            // This success is sent right after start is requested, not after it completes, so Dart
            // code that needs the SDK ready should wait for the start stream event.
            result.success(null);
        } catch (Exception e) {
            // Any exception during setup is answered with its message and the stack trace array as
            // error details.
            result.error("Initialization Failed!", e.getMessage(), e.getStackTrace());
        }
    }

    private void lifecyclePause(Result result) {
        MobileCore.lifecyclePause();
        result.success(null);
    }

    private void lifecycleStart(MethodCall call, Result result) {
        // Values are stringified by toString and a missing map stays null.
        final Map<String, String> additionalData = toStringMap(call.argument("additionalData"));
        // The application is set again on every call, so lifecycleStart also works if init ran
        // with a different activity.
        MobileCore.setApplication(activity.getApplication());
        MobileCore.lifecycleStart(additionalData);
        result.success(null);
    }

    private void locationClicked(MethodCall call, Result result) {
        final String name = call.argument("name");
        final Map<String, String> parameters = call.argument("parameters");
        final Map<String, String> profileParameters = call.argument("profileParameters");

        Target.locationClicked(name, new TargetParameters.Builder().parameters(parameters).profileParameters(profileParameters).build());
        result.success(null);
    }

    private void prefetchContent(MethodCall call, final Result result) {
        final List<String> locationNames = call.argument("locationNames");
        final Map<String, String> parameters = call.argument("parameters");
        final Map<String, String> profileParameters = call.argument("profileParameters");

        // One parameters object is used both per location and as the request-wide parameters of
        // the prefetch call.
        final TargetParameters targetParameters = new TargetParameters.Builder()
                .parameters(parameters).profileParameters(profileParameters).build();

        final List<TargetPrefetch> prefetchList = new ArrayList<>();
        // One TargetPrefetch is built per location name, e.g. ["home", "cart"] gives two entries
        // with identical parameters.
        for (String locationName : locationNames) prefetchList.add(new TargetPrefetch(locationName, targetParameters));

        Target.prefetchContent(prefetchList, targetParameters, new AdobeCallback<String>() {
            @Override
            public void call(final String value) {
                AdobeMobilePlugin.this.mainHandler.post(new Runnable() {
                    public void run() {
                        // The SDK reports through a string: null means the prefetch succeeded, and
                        // any non-null string is treated as the failure text and returned as the
                        // error details.
                        if (value == null) result.success(value);
                        else result.error("PrefetchError", "Error on prefetching Adobe Target content", value);
                    }
                });
            }
        });
    }

    private void resetTargetExperience(Result result) {
        Target.resetExperience();
        result.success(null);
    }

    private void retrieveLocationContent(final MethodCall call, final Result result) {
        // Each request map is read for locationName, defaultContent, parameters and
        // profileParameters.
        final List<Map<String,Object>> requests = call.argument("requests");
        // Filled on the main thread by ResultStoreRunnable and keyed by location name. If two
        // requests share a name, the later store replaces the earlier one, but both still leave
        // the TaskGroup.
        final Map<String, String> results = new HashMap<>();
        final TaskGroup taskGroup = new TaskGroup();
        final List<TargetRequest> targetRequests = new ArrayList<>();
        // Empty request-wide parameters; each location's own parameters travel on its
        // TargetRequest instead.
        final TargetParameters defaultParameters = new TargetParameters.Builder().build();

        for (final Map<String,Object> request : requests) {
            final String locationName = (String) request.get("locationName");
            final String defaultContent = (String) request.get("defaultContent");
            final Map<String, String> parameters = (Map<String, String>) request.get("parameters");
            final Map<String, String>  profileParameters = (Map<String, String>) request.get("profileParameters");
            final TargetParameters targetParameters = new TargetParameters.Builder().parameters(parameters).profileParameters(profileParameters).build();

            // The group is entered once per request before any request is sent, so the count
            // already matches the callbacks that will leave it.
            taskGroup.enter();
            targetRequests.add(new TargetRequest(locationName, targetParameters, defaultContent, new RequestCallback(this, results, locationName, taskGroup)));
        }

        // All requests go out in one SDK call, each carrying its own RequestCallback.
        Target.retrieveLocationContent(targetRequests, defaultParameters);
        // Reply once every request callback has stored its content
        taskGroup.whenDone(new Runnable() {
            @Override
            public void run() {
                // The map is replied as one object, e.g. {"home": "<content>", "cart": "{}"}.
                result.success(results);
            }
        });
    }

    private void setPushIdentifier(MethodCall call, Result result) {
        // The whole arguments object is the push token string, not a map entry.
        MobileCore.setPushIdentifier((String) call.arguments);
        result.success(null);
    }

    private void setTargetThirdPartyId(MethodCall call, Result result) {
        Target.setThirdPartyId(call.<String>argument("thirdPartyId"));
        result.success(null);
    }

    private void startAssuranceSession(MethodCall call, Result result) {
        final String sessionUrl = call.argument("sessionUrl");
        // A missing sessionUrl is answered with an error and Assurance is not called.
        if(sessionUrl == null) result.error("Invalid sessionUrl!", "Please provide the sessionUrl", null);
        else {
            Assurance.startSession(sessionUrl);
            result.success(null);
        }
    }

    private void trackAction(MethodCall call, Result result) {
        final String action = call.argument("actionName");
        final Map<String, String> additionalData = toStringMap(call.argument("additionalData"));

        MobileCore.trackAction(action, additionalData);
        result.success(null);
    }

    private void trackDeepLink(MethodCall call, Result result) {
        // The arguments object itself is the URL string, which is parsed into a Uri for the SDK.
        final String url = (String) call.arguments;

        MobileServices.trackAdobeDeepLink(Uri.parse(url));
        result.success(null);
    }

    private void trackState(MethodCall call, Result result) {
        final String state = call.argument("screenName");
        final Map<String, String> additionalData = toStringMap(call.argument("additionalData"));

        MobileCore.trackState(state, additionalData);
        result.success(null);
    }

    // Unknown or missing levels fall back to ERROR
    private void setLogLevel(String logLevel) {
        // A switch on a null String throws, so null is first turned into an empty string, which
        // then takes the default ERROR branch.
        if (logLevel == null) logLevel = "";
        switch (logLevel) {
            case "adobeLogLevelVerbose":
                MobileCore.setLogLevel(LoggingMode.VERBOSE);
                break;
            case "adobeLogLevelDebug":
                MobileCore.setLogLevel(LoggingMode.DEBUG);
                break;
            case "adobeLogLevelWarning":
                MobileCore.setLogLevel(LoggingMode.WARNING);
                break;
            // The explicit error name and any unrecognised value, e.g. "adobeLogLevelInfo", both
            // map to ERROR.
            case "adobeLogLevelError":
            default:
                MobileCore.setLogLevel(LoggingMode.ERROR);
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        // Bound to the main looper, so every posted reply runs on the thread Flutter expects for
        // channel results.
        this.mainHandler = new Handler(Looper.getMainLooper());

        // These channel names must match the ones used on the Dart side, or calls and events will
        // not reach this plugin.
        this.methodChannel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.sf.plugins/adobe_mobile_sdk");
        this.methodChannel.setMethodCallHandler(this);

        this.eventChannel = new EventChannel(flutterPluginBinding.getBinaryMessenger(), "com.sf.plugins/adobe_mobile_sdk_start");
        this.eventChannel.setStreamHandler(streamHandler);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // During a configuration change the activity is cleared until
        // onReattachedToActivityForConfigChanges supplies the new one.
        this.activity = null;
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding flutterPluginBinding) {
        // The null checks allow detaching even if attach never created the channels. The channels
        // and handler fields themselves are kept.
        if (this.methodChannel != null) this.methodChannel.setMethodCallHandler(null);
        if (this.eventChannel != null) this.eventChannel.setStreamHandler(null);
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {
        this.activity = activityPluginBinding.getActivity();
    }

    @Override
    public void onMethodCall(MethodCall call, Result result) {
        // Some Dart names differ from the handler names, e.g. "prefetchTargetContent" goes to
        // prefetchContent and "trackAdobeDeepLink" to trackDeepLink. Any unlisted name is answered
        // with notImplemented.
        switch (call.method) {
            case "init":
                init(call, result);
                break;
            case "getExperienceCloudId":
                getExperienceCloudId(result);
                break;
            case "getTargetExtensionVersion":
                getTargetExtensionVersion(result);
                break;
            case "getTargetThirdPartyId":
                getTargetThirdPartyId(result);
                break;
            case "getUrlVariables":
                getUrlVariables(result);
                break;
            case "setTargetThirdPartyId":
                setTargetThirdPartyId(call, result);
                break;
            case "setPushIdentifier":
                setPushIdentifier(call, result);
                break;
            case "locationClicked":
                locationClicked(call, result);
                break;
            case "retrieveLocationContent":
                retrieveLocationContent(call, result);
                break;
            case "prefetchTargetContent":
                prefetchContent(call, result);
                break;
            case "trackState":
                trackState(call, result);
                break;
            case "trackAction":
                trackAction(call, result);
                break;
            case "trackAdobeDeepLink":
                trackDeepLink(call, result);
                break;
            case "collectPii":
                collectPii(call, result);
                break;
            case "collectMessageInfo":
                collectMessageInfo(call, result);
                break;
            case "lifecycleStart":
                lifecycleStart(call, result);
                break;
            case "lifecyclePause":
                lifecyclePause(result);
                break;
            case "resetTargetExperience":
                resetTargetExperience(result);
                break;
            case "clearTargetPrefetchCache":
                clearPrefetchCache(result);
                break;
            case "startAssuranceSession":
                startAssuranceSession(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Holds at most one Dart listener for the start stream. Events sent while nobody listens are
     * dropped, not queued.
     */
    private class EventStreamHandler implements EventChannel.StreamHandler {

        EventSink eventSink;

        void sendEvent(final Object event) {
            if (eventSink != null) {
                // The sink is checked again inside the posted runnable because onCancel can clear
                // it between the post and the run.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        if (eventSink != null) eventSink.success(event);
                    }
                });
            }
        }

        @Override
        public void onListen(Object o, EventSink eventSink) {
            // A new subscription replaces any earlier sink.
            this.eventSink = eventSink;
        }

        @Override
        public void onCancel(Object o) {
            this.eventSink = null;
        }
    }
}
