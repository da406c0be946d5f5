package app.payload;

import com.belnevio.uba.Payload;
import com.belnevio.uba.SensorPayload;
import com.belnevio.uba.WebTokenPayload;

/**
 * The kinds of UBA event, each written as "type" with the payload class it carries. logEvent
 * takes the type of a payload the app hands in from its class.
 */
public enum EventType {
    SESSION("session", DeviceInfoPayload.class),
    SCREEN_START("screen_start", TitledPayload.class),
    SCREEN_END("screen_end", TimestampPayload.class),
    APP_MINIMIZE("app_minimize", TimestampPayload2.class),
    APP_RESTORE("app_restore", TimestampPayload3.class),
    ORIENTATION("orientation", OrientationPayload.class),
    MOTION("motion", SensorPayload.class),
    WEB_TOKEN("web_token", WebTokenPayload.class),
    KEYBOARD_TYPE("keyboard_type", ClientKeysPayload.class),
    AUTOFILL("autofill", ClientKeysPayload.class),
    KEY_PRESS("key_press", KeyEventData.class),
    PASTE("paste", EventStore.PasteText.class),
    BUTTON_CLICK("button_click", EventBatch.class),
    GESTURE("gesture", EventBatch2.class),
    TAP("tap", OverlayReport.class),
    ERROR("error", ErrorTrace.class),
    TIMING("timing", TimingPayload.class),
    SCREEN_TIMING("screen_timing", TimingReport.class);

    private final String serialized;

    private final Class<? extends Payload> payloadClass;

    EventType(String serialized, Class<? extends Payload> payloadClass) {
        this.serialized = serialized;
        this.payloadClass = payloadClass;
    }

    public String getSerialized() {
        return serialized;
    }

    /** The first type that carries this payload class, or null for a class no type carries. */
    public static EventType from(Class<?> payloadClass) {
        for (EventType type : values()) {
            if (type.payloadClass == payloadClass) {
                return type;
            }
        }
        return null;
    }
}
