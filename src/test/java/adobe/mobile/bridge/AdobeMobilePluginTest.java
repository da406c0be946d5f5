package adobe.mobile.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adobe.marketing.mobile.Assurance;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobileServices;
import com.adobe.marketing.mobile.Target;
import host.FlutterHost;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdobeMobilePluginTest {
    private static final String CHANNEL = "com.sf.plugins/adobe_mobile_sdk";
    private FlutterHost host;

    private String call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Before
    public void init() {
        host = new FlutterHost().start();
        assertEquals("success null",
                call("init", map("appId", "app-1", "logLevel", "adobeLogLevelDebug", "initAssurance", true)));
    }

    @Test
    public void initStartsTheSdkAndSetsTheLogLevel() {
        assertEquals(Collections.singletonList(CHANNEL + "_start: null"), host.events);
        assertEquals(LoggingMode.DEBUG, MobileCore.getLogLevel());
        assertTrue(MobileCore.isLifecycleRunning());
        assertTrue(call("getExperienceCloudId", null).matches("success \"\\d{38}\""));
        call("init", map("appId", "app-1", "logLevel", "unknown", "initAssurance", false));
        assertEquals(LoggingMode.ERROR, MobileCore.getLogLevel());
    }

    @Test
    public void initWithoutAssuranceFlagFails() {
        assertTrue(call("init", map("appId", "app-1")).startsWith("error Initialization Failed! "));
    }

    @Test
    public void identifiers() {
        call("setTargetThirdPartyId", map("thirdPartyId", "guest-42"));
        assertEquals("success \"guest-42\"", call("getTargetThirdPartyId", null));
        call("resetTargetExperience", null);
        assertEquals("success null", call("getTargetThirdPartyId", null));
        assertTrue(call("getUrlVariables", null).matches("success \"adobe_mc=TS%3D\\d+%7CMCMID%3D\\d{38}\""));
        call("setPushIdentifier", "push-1");
        assertEquals("push-1", MobileCore.getPushIdentifier());
        assertEquals("success \"1.0.0\"", call("getTargetExtensionVersion", null));
    }

    @Test
    public void targetContent() {
        assertEquals("success null", call("prefetchTargetContent",
                map("locationNames", Arrays.asList("banner", "offers"), "parameters", map(), "profileParameters", map())));
        assertEquals(Arrays.asList("banner", "offers"), Arrays.asList(Target.getPrefetched().keySet().toArray()));
        call("clearTargetPrefetchCache", null);
        assertTrue(Target.getPrefetched().isEmpty());
        assertEquals("success {\"offers\":\"{}\",\"banner\":\"<b>Hi</b>\"}", call("retrieveLocationContent", map("requests",
                Arrays.asList(map("locationName", "banner", "defaultContent", "<b>Hi</b>"),
                        map("locationName", "offers", "defaultContent", "")))));
        assertEquals("success {}", call("retrieveLocationContent", map("requests", Collections.emptyList())));
        call("locationClicked", map("name", "banner", "parameters", map("a", "1"), "profileParameters", null));
        assertTrue(Target.getClickedLocations().contains("banner"));
    }

    @Test
    public void trackingAndPrivacyData() {
        call("trackState", map("screenName", "Home", "additionalData", map("visits", 3)));
        call("trackAction", map("actionName", "tap", "additionalData", null));
        assertTrue(MobileCore.getTracked().containsAll(Arrays.asList("state Home {visits=3}", "action tap")));
        call("trackAdobeDeepLink", "app://open?id=42");
        assertTrue(MobileServices.getTrackedDeepLinks().toString().contains("app://open?id=42"));
        call("collectPii", map("email", "guest@example.com"));
        call("collectMessageInfo", map("deliveryId", "d1"));
        assertEquals("guest@example.com", MobileCore.getPrivacyData().get("email"));
        assertEquals("d1", MobileCore.getPrivacyData().get("deliveryId"));
        call("lifecyclePause", null);
        assertTrue(!MobileCore.isLifecycleRunning());
        call("lifecycleStart", map("additionalData", map("source", "push")));
        assertTrue(MobileCore.isLifecycleRunning());
    }

    @Test
    public void assuranceSessionNeedsItsUrlAndUnknownMethodsAreNotImplemented() {
        assertEquals("success null", call("startAssuranceSession", map("sessionUrl", "app://s1")));
        assertEquals("app://s1", Assurance.getSessionUrl());
        assertEquals("error Invalid sessionUrl! Please provide the sessionUrl null", call("startAssuranceSession", map()));
        assertEquals("not implemented", call("noSuchMethod", null));
    }
}
