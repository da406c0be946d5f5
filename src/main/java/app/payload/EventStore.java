package app.payload;

import android.util.JsonWriter;

import com.belnevio.uba.Payload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * One of UbaClient's two event holders. Whole events are added as they are; the events that
 * gather many inputs (keys, taps, clicks, gestures, errors ...) keep one payload per type and
 * page, fetched with get*Event and released with the matching commit*Event. flushSink waits
 * until every fetched payload is committed, so a holder is read only when no writer is in it.
 */
public class EventStore {
    /** A paste on a page: the text pasted. */
    public static class PasteText extends Payload {
        private String text;

        public PasteText setText(String text) {
            this.text = text;
            return this;
        }

        @Override
        public void serializeToJsonWriter(JsonWriter writer) throws IOException {
            writer.beginObject().name("x").value(text).endObject();
        }
    }

    private final List<TrackingEvent> events = new ArrayList<>();

    private final Map<String, TrackingEvent> gathered = new LinkedHashMap<>();

    private final SharedCounterLock writers = new SharedCounterLock();

    public synchronized void addEvent(TrackingEvent event) {
        events.add(event);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T extends Payload> T gather(EventType type, long pageId, Supplier<T> create) {
        writers.increment();
        String key = type + ":" + pageId;
        TrackingEvent event = gathered.get(key);
        if (event == null) {
            UbaClient client = UbaClient.getInstance();
            event = new TrackingEvent()
                    .setEventTime(System.currentTimeMillis())
                    .setSessionId(client == null ? null : client.getSessionId())
                    .setBundleSessionId(client == null ? null : client.getUbaSessionId())
                    .setType(type)
                    .setProcessId(pageId)
                    .setPayload(create.get());
            gathered.put(key, event);
        }
        return (T) event.getPayload();
    }

    private void commit() {
        writers.decrementAndRelease();
    }

    public ClientKeysPayload getAutofillEvent(long pageId) {
        return gather(EventType.AUTOFILL, pageId, ClientKeysPayload::new);
    }

    public void commitAutofillEvent() {
        commit();
    }

    public ErrorTrace getErrorEvent(long pageId) {
        return gather(EventType.ERROR, pageId, ErrorTrace::new);
    }

    public void commitErrorEvent() {
        commit();
    }

    public KeyEventData getKeyPressEvent(long pageId) {
        return gather(EventType.KEY_PRESS, pageId, KeyEventData::new);
    }

    public void commitKeyPressEvent() {
        commit();
    }

    public PasteText getPasteEvent(long pageId) {
        return gather(EventType.PASTE, pageId, PasteText::new);
    }

    public void commitPasteEvent() {
        commit();
    }

    public EventBatch getButtonClickEvent(long pageId) {
        return gather(EventType.BUTTON_CLICK, pageId, EventBatch::new);
    }

    public void commitButtonClickEvent() {
        commit();
    }

    public EventBatch2 getGestureEvent(long pageId) {
        return gather(EventType.GESTURE, pageId, EventBatch2::new);
    }

    public void commitGestureEvent() {
        commit();
    }

    public OverlayReport getTapEvent(long pageId) {
        return gather(EventType.TAP, pageId, OverlayReport::new);
    }

    public void commitTapEvent() {
        commit();
    }

    /** Waits until no fetched payload is still being written. */
    public void flushSink() throws InterruptedException {
        writers.acquire();
    }

    /** The whole events, then the gathered ones. */
    public synchronized List<TrackingEvent> getEvents() {
        List<TrackingEvent> all = new ArrayList<>(events);
        all.addAll(gathered.values());
        return all;
    }

    public synchronized void clearPending() {
        events.clear();
        gathered.clear();
    }
}
