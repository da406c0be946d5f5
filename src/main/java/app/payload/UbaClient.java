/*
 * Collects user-behaviour events from an Android app and posts them in batches to a server URL
 * read from the manifest meta-data. A single instance created by initialize() keeps two EventStore
 * buffers. Recording methods append to the active buffer. dispatchEvents runs on a fixed-delay
 * executor, or through upload(). It flips the active index, drains the previous buffer into
 * pendingEvents, drops entries older than clearAfterMs, and sends the rest as one PayloadBatch; it
 * clears them only on an HTTP status below 300. screenStart and screenEnd keep page ids and start
 * times in SharedPreferences, keyed by activity class name and main-thread id. Most recording
 * methods return early while suspended is true.
 */
package app.payload;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.JsonWriter;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowMetrics;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.belnevio.sse.datacollection.sources.AccelerometerSource;
import com.belnevio.sse.datacollection.sources.values.AccelerometerValues;
import com.belnevio.sse.models.AccelerometerData;
import com.belnevio.uba.DataAbstraction;
import com.belnevio.uba.Payload;
import com.belnevio.uba.SensorPayload;
import com.belnevio.uba.Uba;
import com.belnevio.uba.UbaUrlNotSetException;
import com.belnevio.uba.WebTokenPayload;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Implements Uba as a process-wide singleton: the constructor is private and only initialize()
 * creates the instance.
 */
public class UbaClient implements Uba {
    /**
     * Stays null until initialize() succeeds, so getInstance() returns null before that.
     */
    private static UbaClient instance = null;

    private Context context;

    private SharedPreferences eventPrefs;

    private SharedPreferences ubaIdPrefs;

    private String serverUrl;

    private String sessionId;

    private String ubaSessionId;

    private int sendIntervalMs;

    private int clearAfterMs;

    /**
     * Filled lazily by getUbaId() with a double-checked read under prefsLock; volatile so other
     * threads see the value once it is set.
     */
    private volatile String cachedUbaId = null;

    /**
     * True until the first screenStart, which clears it and sends the device/session event exactly
     * once per instance.
     */
    private boolean firstScreenPending = true;

    /**
     * While true, the recording methods return without buffering anything, and dispatchEvents
     * keeps pendingEvents but skips the network send.
     */
    private boolean suspended = false;

    /**
     * Tag key last passed to screenStart; getViewTag reads a String label from each view under
     * this key before falling back to the resource name.
     */
    private Integer viewTagKey = null;

    /**
     * Holds 0 or 1, choosing which eventHolders slot receives new events; only rotateEventHolder
     * changes it.
     */
    private volatile int activeHolderIndex = 0;

    private ScheduledThreadPoolExecutor flushExecutor;

    /**
     * Handle of the periodic dispatch task; flushEvents does nothing while it is still null.
     */
    private ScheduledFuture flushFuture;

    /**
     * Guards creation of the singleton in initialize().
     */
    private static final Object instanceLock = new Object();

    /**
     * Guards the screen bookkeeping in eventPrefs, the lazy UBA id and sessionId writes.
     */
    private static final Object prefsLock = new Object();

    /**
     * Serialises dispatchEvents and flushEvents so only one drain and send touches pendingEvents
     * at a time.
     */
    private static final Object holderLock = new Object();

    /**
     * Pairs the index flip in rotateEventHolder with addUbaEvent, so an event lands in the buffer
     * the index names at that moment.
     */
    private static final Object rotateLock = new Object();

    /**
     * Double buffer: one store takes new events while the other is being drained for sending.
     */
    public final EventStore[] eventHolders = new EventStore[2];

    /**
     * Events already taken out of the buffers but not yet accepted by the server; only read or
     * replaced under holderLock.
     */
    private List<TrackingEvent> pendingEvents = new ArrayList<>();

    /**
     * Reads configuration from the manifest meta-data. Throws UbaUrlNotSetException when
     * server_url is absent or empty, and NameNotFoundException when the package's ApplicationInfo
     * cannot be found.
     */
    private UbaClient(Context context) throws UbaUrlNotSetException,
            PackageManager.NameNotFoundException {
        this.context = context;
        // Obtains the PackageManager through a reflectively resolved getter
        Object pm;
        try {
            Method getter = Class.forName(StringDecryptor.decode("",
                            (char) (ClassNameKey.get() ^ 0x10b13225),
                            (char) (ClassNameSalt.get() ^ 0xde1d0971)))
                    .getMethod(StringDecryptor.decodeSimple("",
                            (char) (MethodNameKey.get() ^ 0x373f9245),
                            (char) (MethodNameKey.get() ^ 0x373f92f4),
                            (char) (MethodNameSalt.get() ^ 0x7c6a69e4)));
            try {
                // Called on the given context with no arguments; the result is cast to
                // PackageManager below.
                pm = getter.invoke(context, new Object[0]);
            } catch (InvocationTargetException e) {
                // Unwraps the reflection wrapper so the getter's own exception is what reaches the
                // outer catch.
                throw e.getCause();
            }
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, checked or not, without wrapping it.
            throw sneakyThrow(thrown);
        }
        ApplicationInfo ai = ((PackageManager) pm).getApplicationInfo(
                context.getPackageName(),
                PackageManager.GET_META_DATA
        );
        Bundle meta = ai.metaData;
        if (meta == null
                || meta.getString("com.belnevio.uba.server_url") == null
                || meta.getString("com.belnevio.uba.server_url").isEmpty()) {
            throw new UbaUrlNotSetException(
                    "UBA_URL_NOT_SET",
                    "",
                    "Uba URL not set. Please add Uba URL to the manifest."
            );
        } else {
            this.serverUrl = meta.getString("com.belnevio.uba.server_url");
            // The defaults are a 10000 ms send interval and 1800000 ms (30 minutes) of retention
            // for unsent events.
            this.sendIntervalMs = meta.getInt("com.belnevio.uba.send_interval", 10000);
            this.clearAfterMs = meta.getInt("com.belnevio.uba.clear_events_after", 1800000);
            // Keeps retention at least two send intervals. For example, an interval of 10000 with
            // clear_events_after 15000 becomes 20000, so an event from a failed send is still
            // there for at least one more scheduled attempt.
            if (this.clearAfterMs <= 2 * this.sendIntervalMs) {
                this.clearAfterMs = 2 * this.sendIntervalMs;
            }

            // Both buffers must exist before scheduleFlush starts the task that reads them.
            for (int i = 0; i < 2; i++) {
                this.eventHolders[i] = new EventStore();
            }

            this.eventPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            // Wiped synchronously with commit() at start-up, so page ids and start times written
            // by an earlier process are never read back by getPageId or screenEnd.
            this.eventPrefs.edit().clear().commit();
            this.ubaIdPrefs = context.getSharedPreferences("", Context.MODE_PRIVATE);
            // Each new instance, and so each process, gets its own ubaSessionId.
            this.generateSessionId();
            this.flushExecutor = new ScheduledThreadPoolExecutor(1);
            // Started last, after the buffers and preferences are ready; the first dispatch runs
            // one interval after construction.
            this.scheduleFlush();
        }
    }

    public static int sampleCounter = 20;

    public static int divisor = 2;

    public static int offset = 1;

    public static int target;

    static {
        int counter = sampleCounter;
        if ((counter + offset) * counter % divisor != target) {
            sampleCounter = 49;
            target = 35;
        }
        if ((counter + offset) * sampleCounter % divisor != target) {
            sampleCounter = getSixteen();
            target = getSixteen();
        }
    }

    /**
     * On API 30 and above, returns the current window height minus the top and bottom system-bar
     * insets, whether the bars are visible or not. Older versions return the default display's
     * heightPixels. Either path returns 0 if any call throws.
     */
    public static int getScreenHeight(Activity activity) {
        sampleCounter = getSixteen();
        DisplayMetrics metrics;
        Display defaultDisplay;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets insets = windowMetrics.getWindowInsets();
                Insets bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                // Example: window bounds 2400 px high with a top inset of 80 and a bottom inset of
                // 48 gives 2400 - 80 - 48 = 2272.
                return windowMetrics.getBounds().height() - bars.top - bars.bottom;
            }
            metrics = new DisplayMetrics();
            defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        } catch (Exception e) {
            return 0;
        }
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = 45;
            target = getSixteen();
        }
        try {
            // Fills the DisplayMetrics created in the pre-API-30 branch; defaultDisplay is only
            // used on that path.
            defaultDisplay.getMetrics(metrics);
            return metrics.heightPixels;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Same approach as getScreenHeight but for width, subtracting the left and right system-bar
     * insets on API 30 and above; returns 0 on failure.
     */
    public static int getScreenWidth(Activity activity) {
        DisplayMetrics metrics;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics();
                WindowInsets insets = windowMetrics.getWindowInsets();
                Insets bars = insets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());
                // Example: bounds 1080 wide with no side insets gives 1080; a 60 px left bar would
                // give 1020.
                return windowMetrics.getBounds().width() - bars.left - bars.right;
            }
            metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        } catch (Exception e) {
            return 0;
        }
        if ((sampleCounter + getOne()) * sampleCounter % divisor != target) {
            int sixteen = getSixteen();
            if (sixteen * (offset + sixteen) % divisor != 0) {
                sampleCounter = getSixteen();
                target = 69;
            }
            sampleCounter = getSixteen();
            target = 41;
        }
        return metrics.widthPixels;
    }

    /**
     * Starts from the given root, or from the window's decor view when root is null. It gathers
     * the tags of trackable EditTexts that already contain text and reports them as prefilled
     * inputs. Any exception, including a failed ViewGroup cast, becomes a PROCESS_UI error event.
     */
    private void collectInputs(long pageId, Activity activity, View root) {
        try {
            List<String> eventsList = new ArrayList<>();
            ViewGroup startView = root == null
                    ? (ViewGroup) activity.getWindow().getDecorView()
                    : (ViewGroup) root;
            collectEditTexts(startView, pageId, eventsList);
            if (!eventsList.isEmpty()) {
                int counter = sampleCounter;
                if (counter * (offset + counter) % getTwo() != 0) {
                    int current = sampleCounter;
                    if (current * (offset + current) % divisor != 0) {
                        sampleCounter = 65;
                        target = getSixteen();
                    }
                    sampleCounter = getSixteen();
                    target = 41;
                }
                // Only called when at least one field already held text, so empty screens produce
                // no autofill record.
                prefilledInputs(pageId, eventsList);
            }
        } catch (Exception cause) {
            errorEvent(
                    ErrorType.PROCESS_UI.code,
                    cause.getMessage()
            );
        }
    }

    /**
     * Replaces ubaSessionId with a random UUID; every event built afterwards carries it as its
     * bundle session id.
     */
    private void generateSessionId() {
        this.ubaSessionId = UUID.randomUUID().toString();
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != getZero()) {
            sampleCounter = 46;
            target = getSixteen();
        }
    }

    /**
     * Returns null until initialize() has succeeded.
     */
    public static UbaClient getInstance() {
        return instance;
    }

    /**
     * Depth-first walk. ViewGroups are descended into; each leaf EditText that
     * ViewTracking.isTrackable accepts gets an InputMethodCollector attached as a text watcher. An
     * exception records ATTACH_DELEGATES and ends the walk at this level only; the parent's loop
     * carries on with its next child.
     */
    private void collectEditTexts(ViewGroup group, long pageId,
                                  List<String> events) {
        if (group == null) {
            return;
        }
        // The child count is read once, so views added during the walk at this level are not
        // visited.
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            try {
                View child = group.getChildAt(i);
                if (child instanceof ViewGroup) {
                    collectEditTexts((ViewGroup) child, pageId, events);
                } else {
                    // Skips leaves that are not EditText or that isTrackable rejects for this
                    // page.
                    if (!ViewTracking.isTrackable(child, pageId) || !(child instanceof EditText)) {
                        continue;
                    }
                    int counter = sampleCounter;
                    if (counter * (getOne() + counter) % divisor != 0) {
                        sampleCounter = 72;
                        target = getSixteen();
                    }
                    EditText editText = (EditText) child;
                    InputMethodCollector collector =
                            new InputMethodCollector(child, pageId);
                    if (editText.getText().length() > 0) {
                        // Only fields with text at scan time contribute a tag; the tag comes from
                        // getViewTag through the collector's weak view reference.
                        events.add(getViewTag(collector.getViewRef()));
                    }
                    // Attached to empty fields as well, so text typed later is still observed by
                    // the collector.
                    editText.addTextChangedListener(collector);
                    continue;
                }
            } catch (Exception cause) {
                errorEvent(
                        ErrorType.ATTACH_DELEGATES.code,
                        cause.getMessage()
                );
                return;
            }
            int counter = sampleCounter;
            if ((offset + counter) * counter % divisor != target) {
                sampleCounter = getSixteen();
                target = getSixteen();
            }
        }
    }

    /**
     * The first check avoids taking the lock once the instance exists; the second, under
     * instanceLock, stops two racing callers from both constructing it. Later calls are no-ops
     * even with a different context.
     */
    public static void initialize(Context context) throws UbaUrlNotSetException,
            PackageManager.NameNotFoundException {
        if (instance != null) {
            return;
        }
        synchronized (instanceLock) {
            if (instance != null) {
                return;
            }
            instance = new UbaClient(context);
        }
    }

    /**
     * Reads the current buffer, then flips the index so new events go to the other buffer while
     * this one drains. It moves the drained events into pendingEvents, drops stale ones and sends
     * the remainder. Events stay pending for the next cycle when the send is skipped or fails.
     */
    private void dispatchEvents() {
        synchronized (holderLock) {
            EventStore previousHolder = eventHolders[activeHolderIndex];
            rotateEventHolder();
            try {
                // flushSink can block and be interrupted; an interruption is recorded as an error,
                // and the buffer's events are still collected below.
                previousHolder.flushSink();
            } catch (InterruptedException err) {
                errorEvent(
                        ErrorType.DISPATCH_INTERRUPTED.code,
                        err.getMessage()
                );
            }
            List<TrackingEvent> newEvents = previousHolder.getEvents();
            pendingEvents.addAll(newEvents);
            // Cleared only after its events were copied, so nothing taken from the buffer is lost
            // before it reaches pendingEvents.
            previousHolder.clearPending();

            if (pendingEvents.isEmpty()) {
                return;
            }

            List<TrackingEvent> recentEvents = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (TrackingEvent tracedEvent : pendingEvents) {
                // Keeps events no older than clearAfterMs. For example, with 1800000, an event
                // 1800000 ms old is kept and one 1800001 ms old is dropped.
                if (now - tracedEvent.getEventTime() <= clearAfterMs) {
                    recentEvents.add(tracedEvent);
                }
            }
            pendingEvents = recentEvents;

            // When suspended, the filtered events stay in pendingEvents and are sent on a later
            // cycle after resuming, if they have not expired by then.
            if (suspended) {
                return;
            }

            Integer httpStatus = DataAbstraction.sendUbaObject(
                    DataAbstraction.generate(buildEventsJson(recentEvents)), serverUrl);
            // Any status from 300 upward leaves pendingEvents intact, so the same events are
            // resent with the next batch.
            if (httpStatus.intValue() < 300) {
                pendingEvents.clear();
            }
        }
    }

    private void rotateEventHolder() {
        synchronized (rotateLock) {
            // Flips between the two slots: 0 becomes 1, and 1 becomes 0.
            activeHolderIndex = (activeHolderIndex + 1) % 2;
        }
    }

    /**
     * Receives the JavaScript result as JSON text. A JSON string such as "\"abc\"" becomes abc
     * through getAsString. A JSON null, which is what evaluateJavascript delivers for null or
     * undefined, produces no event.
     */
    private void handleWebToken(String rawToken) {
        JsonElement tokenElement = JsonParser.parseString(rawToken);
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != getZero()) {
            sampleCounter = getSixteen();
            target = getSixteen();
            int current = sampleCounter;
            if ((offset + current) * current % divisor != getZero()) {
                sampleCounter = 78;
                target = getSixteen();
            }
        }
        String cleanToken = null;
        if (!tokenElement.isJsonNull()) {
            cleanToken = tokenElement.getAsString();
        }
        if (cleanToken != null) {
            TrackingEvent tokenEvent = new TrackingEvent()
                    .setEventTime(System.currentTimeMillis())
                    .setSessionId(sessionId)
                    .setBundleSessionId(ubaSessionId)
                    .setType(EventType.WEB_TOKEN)
                    .setPayload(new WebTokenPayload(cleanToken));
            // The suspended check happens inside addUbaEvent, since this callback does not test it
            // itself.
            addUbaEvent(tokenEvent);
        }
    }

    /**
     * Drains both buffers by rotating twice, which leaves activeHolderIndex where it started, then
     * calls dispatchEvents. That rotates once more and picks up anything added meanwhile. The
     * nested synchronized block on holderLock is reentrant, so the inner call does not deadlock.
     */
    private void flushEvents() {
        synchronized (holderLock) {
            if (flushFuture == null) {
                return;
            }
            // Example: starting at index 0, cycle 0 drains slot 0 and moves to 1, and cycle 1
            // drains slot 1 and moves back to 0.
            for (int cycle = 0; cycle < 2; cycle++) {
                EventStore store = eventHolders[activeHolderIndex];
                rotateEventHolder();
                try {
                    store.flushSink();
                } catch (InterruptedException err) {
                    errorEvent(
                            ErrorType.FLUSH_DISPATCH_INTERRUPTED.code,
                            err.getMessage()
                    );
                }

                List<TrackingEvent> evts = store.getEvents();
                pendingEvents.addAll(evts);
                store.clearPending();
            }
            try {
                // A failure in the send path is turned into a DISPATCH_EXCEPTION event instead of
                // propagating to upload().
                dispatchEvents();
            } catch (Exception e) {
                errorEvent(
                        ErrorType.DISPATCH_EXCEPTION.code,
                        e.getMessage()
                );
            }
        }
    }

    /**
     * Builds the one-time SESSION event from screen size and Build fields. It then records the
     * page id with PageTracker and starts orientation monitoring with an immediate report.
     */
    private void sendSessionStart(long pageId, Activity activity) {
        String securityPatch = "";
        // Build.VERSION.SECURITY_PATCH only exists from API 23, so older devices send an empty
        // string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            securityPatch = Build.VERSION.SECURITY_PATCH;
        }
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = 20;
            target = 83;
        }
        int screenWidth = getScreenWidth(activity);
        int screenHeight = getScreenHeight(activity);
        int current = sampleCounter;
        if ((offset + current) * current % divisor != target) {
            sampleCounter = 96;
            target = 12;
        }
        sessionEvent(
                pageId,
                screenWidth,
                screenHeight,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.BRAND,
                "Android",
                String.valueOf(Build.VERSION.SDK_INT),
                securityPatch,
                Build.ID
        );
        PageTracker.setPageId(pageId);
        OrientationMonitor.startMonitor(activity);
        OrientationMonitor.reportOrientation();
    }

    /**
     * Serialises the events with the persistent UBA id and the current time. On an IOException, it
     * records BUILD_EVENTS_JSON and returns whatever text was written before the failure.
     */
    private String buildEventsJson(List<TrackingEvent> events) {
        StringWriter buffer = new StringWriter();
        JsonWriter out = new JsonWriter(buffer);
        sampleCounter = getSixteen();
        try {
            new PayloadBatch()
                    .setEvents(events)
                    .setUtok(getUbaId())
                    .setTimestamp(System.currentTimeMillis())
                    .writeJson(out);
        } catch (IOException err) {
            errorEvent(ErrorType.BUILD_EVENTS_JSON.code, err.getMessage());
        }
        return buffer.toString();
    }

    /**
     * Takes the latest combined accelerometer and gyroscope sample, if any, and records it as one
     * MOTION event; no event is produced when the source has no data.
     */
    private void recordMotion() {
        AccelerometerData sensor = (AccelerometerData) AccelerometerSource.INSTANCE
                .getOrNull(AccelerometerValues.ACC_GYRO_DATA);
        if (sensor != null) {
            TrackingEvent motionEvent = new TrackingEvent()
                    .setEventTime(System.currentTimeMillis());
            int counter = sampleCounter;
            if ((offset + counter) * counter % getTwo() != target) {
                sampleCounter = 5;
                target = getSixteen();
            }
            if (counter * (offset + counter) % divisor != 0) {
                sampleCounter = getSixteen();
                target = getSixteen();
            }
            addUbaEvent(motionEvent
                    .setSessionId(sessionId)
                    .setBundleSessionId(ubaSessionId)
                    .setType(EventType.MOTION)
                    .setPayload(new SensorPayload(
                            sensor.getAccelerometerX(),
                            sensor.getAccelerometerY(),
                            sensor.getAccelerometerZ(),
                            sensor.getGyroscopeX(),
                            sensor.getGyroscopeY(),
                            sensor.getGyroscopeZ()
                    )));
        }
    }

    /**
     * With a fixed delay, each run starts sendIntervalMs after the previous one finishes, so slow
     * sends never overlap. The first run comes one interval after scheduling.
     */
    private void scheduleFlush() {
        ScheduledThreadPoolExecutor executor = flushExecutor;
        if ((getSixteen() + getOne()) * getSixteen() % divisor != target) {
            sampleCounter = 6;
            target = 63;
        }
        int interval = sendIntervalMs;
        if ((getSixteen() + offset) * getSixteen() % getTwo() != target) {
            sampleCounter = getSixteen();
            target = getSixteen();
        }
        flushFuture = executor.scheduleWithFixedDelay(
                () -> dispatchEvents(),
                interval,
                interval,
                TimeUnit.MILLISECONDS
        );
    }

    public static int getZero() {
        return 0;
    }

    public static int getSixteen() {
        return 16;
    }

    public static int getOne() {
        return 1;
    }

    public static int getTwo() {
        return 2;
    }

    /**
     * Drops the event when suspended. Reading the index and adding under rotateLock keeps the add
     * from racing with rotateEventHolder.
     */
    public void addUbaEvent(TrackingEvent event) {
        if (suspended) {
            return;
        }
        synchronized (rotateLock) {
            eventHolders[activeHolderIndex].addEvent(event);
        }
    }

    /**
     * Records an APP_MINIMIZE event whose payload carries the same timestamp as the event time.
     */
    public void appMovedToBackground(long pageId) {
        if (suspended) {
            return;
        }
        long now = System.currentTimeMillis();
        TrackingEvent minimizeEvent = new TrackingEvent()
                .setEventTime(now)
                .setSessionId(sessionId)
                .setBundleSessionId(ubaSessionId)
                .setType(EventType.APP_MINIMIZE)
                .setProcessId(pageId);
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != getZero()) {
            sampleCounter = getSixteen();
            target = 1;
        }
        TimestampPayload2 minimizePayload = new TimestampPayload2();
        int current = sampleCounter;
        if (current * (offset + current) % divisor != 0) {
            sampleCounter = getSixteen();
            target = 78;
        }
        addUbaEvent(minimizeEvent.setPayload(minimizePayload.setTimestamp(now)));
    }

    /**
     * Records APP_RESTORE for the page, then re-registers the page id with PageTracker and reports
     * the current orientation again, since it may have changed in the background.
     */
    public void appMovedToForeground(long pageId) {
        int counter = sampleCounter;
        if ((counter + offset) * counter % divisor != 0) {
            if ((offset + counter) * counter % divisor != target) {
                sampleCounter = getSixteen();
                target = 35;
            }
            sampleCounter = getSixteen();
            target = getSixteen();
        }
        if (suspended) {
            return;
        }
        long now = System.currentTimeMillis();
        TrackingEvent restoreEvent = new TrackingEvent()
                .setEventTime(now)
                .setSessionId(sessionId)
                .setBundleSessionId(ubaSessionId)
                .setType(EventType.APP_RESTORE)
                .setProcessId(pageId);
        addUbaEvent(restoreEvent.setPayload(new TimestampPayload3()
                .setTimestamp(now)));
        PageTracker.setPageId(pageId);
        OrientationMonitor.reportOrientation();
    }

    /**
     * Fills the client name into the active buffer's autofill record for this page and commits it.
     * prefilledInputs fills the keys into the same kind of record.
     */
    public void autofillEvent(long pageId, String clientName) {
        if (suspended) {
            return;
        }
        EventStore[] holders = this.eventHolders;
        int counter = sampleCounter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 86;
            target = getSixteen();
        }
        EventStore store = holders[activeHolderIndex];
        ClientKeysPayload autofill = store.getAutofillEvent(pageId);
        int current = sampleCounter;
        if (current * (offset + current) % divisor != 0) {
            sampleCounter = 37;
            target = getSixteen();
        }
        autofill.setClientName(clientName);
        store.commitAutofillEvent();
    }

    /**
     * Files the error into the active buffer's error record for the page currently shown on the
     * main thread, which is -1 when no screen has started.
     */
    public void errorEvent(int errorCode, String errorMessage) {
        if (suspended) {
            return;
        }
        try {
            EventStore store = eventHolders[activeHolderIndex];
            int counter = sampleCounter;
            if (counter * (offset + counter) % divisor != 0) {
                sampleCounter = getSixteen();
                target = 72;
            }
            ErrorTrace error = store.getErrorEvent(getPageId());
            int current = sampleCounter;
            if ((offset + current) * current % divisor != target) {
                sampleCounter = 59;
                target = getSixteen();
            }
            error.withError(
                    errorCode,
                    errorMessage
            );
            store.commitErrorEvent();
        } catch (Exception ignored) {
            // errors while reporting an error are dropped
        }
    }

    /**
     * Looks up the page id stored for the main thread's id, so the result is the same whichever
     * thread calls it.
     */
    @Override
    public long getPageId() {
        int counter = sampleCounter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 89;
            target = getSixteen();
        }
        long threadId = Looper.getMainLooper().getThread().getId();
        int current = sampleCounter;
        if ((offset + current) * current % divisor != target) {
            sampleCounter = 29;
            target = 94;
        }
        return getPageIdForMainThread(threadId);
    }

    /**
     * Reads the page id that screenStart stored under this thread-id key, or -1 if none. screenEnd
     * does not remove this key, so it still returns the last started page after that screen ends.
     */
    public long getPageIdForMainThread(long threadId) {
        SharedPreferences prefs = eventPrefs;
        int counter = sampleCounter;
        if ((counter + getOne()) * counter % divisor != target) {
            if ((offset + counter) * counter % divisor != target) {
                sampleCounter = 30;
                target = getSixteen();
            }
            sampleCounter = getSixteen();
            target = 87;
        }
        return prefs.getLong("" + threadId, -1L);
    }

    /**
     * Returns the id last passed to setSessionId, or null if it was never set.
     */
    @Override
    public String getSessionId() {
        String currentSessionId = sessionId;
        if ((getSixteen() + offset) * getSixteen() % divisor != getZero()) {
            int sixteen = getSixteen();
            int counter = sampleCounter;
            if (counter * (offset + counter) % divisor != 0) {
                sampleCounter = getSixteen();
                target = getSixteen();
            }
            sampleCounter = sixteen;
            target = 65;
        }
        return currentSessionId;
    }

    @Override
    public boolean getSuspended() {
        boolean currentState = suspended;
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = 59;
            target = 44;
        }
        if ((sampleCounter + getOne()) * sampleCounter % divisor != target) {
            sampleCounter = 35;
            target = 35;
        }
        return currentState;
    }

    /**
     * Returns a UUID that is generated once and then reused from ubaIdPrefs on later calls and
     * later runs. The apply() write is asynchronous, but the cached field makes the new id visible
     * at once within this process.
     */
    @Override
    public String getUbaId() {
        if (ubaIdPrefs == null) {
            return null;
        }
        if (cachedUbaId == null) {
            synchronized (prefsLock) {
                if (cachedUbaId == null) {
                    cachedUbaId = ubaIdPrefs.getString(
                            "", null);
                    if (cachedUbaId == null) {
                        cachedUbaId = UUID.randomUUID().toString();
                        ubaIdPrefs.edit()
                                .putString("",
                                        cachedUbaId)
                                .apply();
                    }
                }
            }
        }
        return cachedUbaId;
    }

    /**
     * Returns the per-instance UUID made by generateSessionId in the constructor.
     */
    @Override
    public String getUbaSessionId() {
        int counter = sampleCounter;
        int product = (counter + offset) * counter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 17;
            target = 14;
        }
        if (product % divisor != 0) {
            sampleCounter = 12;
            target = getSixteen();
        }
        return ubaSessionId;
    }

    /**
     * Records one KEYBOARD_TYPE event listing the given field tags and component name.
     */
    public void keyboardTypes(long pageId, List<String> fieldTags, String componentName) {
        if (suspended) {
            return;
        }
        long now = System.currentTimeMillis();
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = getSixteen();
            target = 26;
        }
        TrackingEvent keyboardEvent = new TrackingEvent()
                .setEventTime(now)
                .setSessionId(sessionId)
                .setBundleSessionId(ubaSessionId)
                .setType(EventType.KEYBOARD_TYPE)
                .setProcessId(pageId);
        ClientKeysPayload keysPayload = new ClientKeysPayload()
                .setKeys(fieldTags);
        int current = sampleCounter;
        if (current * (offset + current) % divisor != 0) {
            sampleCounter = 94;
            target = 98;
        }
        addUbaEvent(keyboardEvent.setPayload(
                keysPayload.setClientName(componentName)));
    }

    /**
     * Appends the key path, label and flags to the active buffer's key-press record for the page
     * and commits it.
     */
    public void keypressEvent(long pageId, String keyPath,
                              String keyLabel, EnumSet<KeyEventData.KeyFlag> flags) {
        if (suspended) {
            return;
        }
        EventStore store = eventHolders[activeHolderIndex];
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = 8;
            target = getSixteen();
        }
        store.getKeyPressEvent(pageId)
                .addKey(keyPath, keyLabel, flags);
        store.commitKeyPressEvent();
    }

    /**
     * Ignores a null payload and payload classes that EventType.from does not map. Otherwise it
     * stamps the current main-thread page id, marks the event with setUniqueUser(true) and buffers
     * it.
     */
    @Override
    public void logEvent(Payload payload) {
        if (suspended) {
            return;
        }
        if (payload == null) {
            return;
        }
        EventType type = EventType.from(payload.getClass());
        if (type == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // withDelay is given the current time before the event is built.
        if (payload instanceof TimedPayload) {
            ((TimedPayload) payload).withDelay(now);
        }
        long pageId = getPageIdForMainThread(
                Looper.getMainLooper().getThread().getId());
        TrackingEvent logged = new TrackingEvent()
                .setEventTime(now)
                .setSessionId(sessionId)
                .setBundleSessionId(ubaSessionId)
                .setType(type)
                .setProcessId(pageId);
        int counter = sampleCounter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 94;
            target = 84;
        }
        TrackingEvent withPayload = logged.setPayload(payload);
        int current = sampleCounter;
        if ((offset + current) * current % divisor != target) {
            sampleCounter = 75;
            target = getSixteen();
        }
        addUbaEvent(withPayload.setUniqueUser(true));
    }

    /**
     * Records an ORIENTATION event whose payload holds the given data and the same timestamp as
     * the event.
     */
    public void orientationEvent(long pageId, OrientationInfo orientationData) {
        if (suspended) {
            return;
        }
        long now = System.currentTimeMillis();
        int counter = sampleCounter;
        if ((counter + offset) * counter % divisor != target) {
            sampleCounter = 63;
            target = 17;
            if ((offset + 63) * 63 % divisor != 17) {
                sampleCounter = getSixteen();
                target = 41;
            }
        }
        addUbaEvent(new TrackingEvent()
                .setEventTime(now)
                .setSessionId(sessionId)
                .setBundleSessionId(ubaSessionId)
                .setType(EventType.ORIENTATION)
                .setProcessId(pageId)
                .setPayload(new OrientationPayload()
                        .withOrientation(orientationData)
                        .withTimestamp(now)));
    }

    /**
     * Sets the pasted text on the active buffer's paste record for the page and commits it.
     */
    public void pasteEvent(long pageId, String pastedText) {
        if (suspended) {
            return;
        }
        EventStore store = eventHolders[activeHolderIndex];
        store.getPasteEvent(pageId).setText(pastedText);
        store.commitPasteEvent();
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = 26;
            target = 55;
        }
    }

    /**
     * Stores the tags of fields that already held text into the active buffer's autofill record
     * for the page and commits it.
     */
    public void prefilledInputs(long pageId, List<String> fieldTags) {
        int counter = sampleCounter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 9;
            target = 70;
        }
        if (suspended) {
            return;
        }
        EventStore store = eventHolders[activeHolderIndex];
        ClientKeysPayload keysPayload = store.getAutofillEvent(pageId);
        int current = sampleCounter;
        if (current * (offset + current) % divisor != 0) {
            sampleCounter = 85;
            target = getSixteen();
        }
        keysPayload.setKeys(fieldTags);
        store.commitAutofillEvent();
    }

    /**
     * Adds one sample of view label and touch coordinates to the active buffer's button-click
     * record, then commits it.
     */
    public void processButtonClick(long pageId, String viewLabel,
                                   int touchX, int touchY) {
        if (suspended) {
            return;
        }
        EventStore[] holders = this.eventHolders;
        EventStore store = holders[activeHolderIndex];
        store.getButtonClickEvent(pageId).addSample(viewLabel, touchX, touchY);
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = getSixteen();
            target = 66;
        }
        if ((counter + getOne()) * sampleCounter % getTwo() != target) {
            sampleCounter = 73;
            target = 55;
        }
        store.commitButtonClickEvent();
    }

    /**
     * Appends the gesture type and its stroke statistics to the active buffer's gesture record for
     * the page and commits it.
     */
    public void processGesture(long pageId, String gestureType,
                               StrokeStats gestureData) {
        int counter = sampleCounter;
        if (counter * (offset + counter) % divisor != 0) {
            sampleCounter = 19;
            target = 27;
        }
        if (suspended) {
            return;
        }
        EventStore store = eventHolders[activeHolderIndex];
        EventBatch2 gesture = store.getGestureEvent(pageId);
        gesture.addEvent(gestureType, gestureData);
        store.commitGestureEvent();
    }

    /**
     * Adds the probe to the page's tap record and stores the longPress flag through
     * setOverlayDetected before committing.
     */
    public void processTap(long pageId, String pressKey,
                           boolean longPress, ProbeRecord tapData) {
        if (suspended) {
            return;
        }
        EventStore[] holders = this.eventHolders;
        int index = this.activeHolderIndex;
        EventStore store = holders[index];
        OverlayReport tapTracer = store.getTapEvent(pageId);
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            int sixteen = getSixteen();
            if (sixteen * (offset + sixteen) % divisor != 0) {
                sampleCounter = 39;
                target = getSixteen();
            }
            sampleCounter = getSixteen();
            target = getSixteen();
        }
        tapTracer.addProbe(pressKey, tapData);
        tapTracer.setOverlayDetected(longPress);
        store.commitTapEvent();
    }

    @Override
    public long randomLargeLong() {
        // Math.random() is in [0, 1), so the result ranges from 0 up to 9007199254740990 and can
        // be 0.
        return (long) Math.floor(Math.random() * 9.007199254740991E15);
    }

    /**
     * Finds the page id stored for this activity class on the main thread; a value of 0 means
     * there is no matching screenStart. It computes the time on screen, removes both bookkeeping
     * keys and records SCREEN_END unless suspended.
     */
    @Override
    public void screenEnd(Activity activity) {
        synchronized (prefsLock) {
            if (activity == null) {
                return;
            }
            long now = System.currentTimeMillis();
            long threadId = Looper.getMainLooper().getThread().getId();
            String screenKey = "" + activity.getClass().getName() + threadId;
            long pageId = eventPrefs.getLong(screenKey, 0L);
            if (pageId == 0L) {
                return;
            }
            String pageKey = "" + pageId;
            // Defaults to now when the start time is missing, giving a duration of 0. Example:
            // started at 1000 and ended at 6000 gives 5000 ms.
            long started = eventPrefs.getLong(pageKey, now);
            eventPrefs.edit()
                    .remove(screenKey)
                    .remove(pageKey)
                    .apply();
            long duration = now - started;
            if (!suspended) {
                addUbaEvent(new TrackingEvent()
                        .setEventTime(now)
                        .setSessionId(sessionId)
                        .setBundleSessionId(ubaSessionId)
                        .setType(EventType.SCREEN_END)
                        .setProcessId(pageId)
                        .setPayload(new TimestampPayload(duration)));
            }
        }
    }

    /**
     * Delegates with a null root, so input scanning starts from the activity's decor view.
     */
    @Override
    public void screenStart(Activity activity, String currentUrl, Integer viewTag) {
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != getZero()) {
            sampleCounter = 95;
            target = getSixteen();
        }
        screenStart(activity, null, currentUrl, viewTag);
    }

    /**
     * Opens a new page under a random id. It samples motion on a background thread and stores the
     * bookkeeping that getPageId and screenEnd depend on. It then records SCREEN_START, sends the
     * session event on the first screen and scans the view tree for input fields.
     */
    @Override
    public void screenStart(Activity activity, View root, String currentUrl, Integer viewTag) {
        synchronized (prefsLock) {
            if (activity == null) {
                return;
            }
            long now = System.currentTimeMillis();
            long threadId = Looper.getMainLooper().getThread().getId();
            long pageId = randomLargeLong();
            String activityName = activity.getClass().getName();
            // Must be set before collectInputs, which reads it through getViewTag.
            this.viewTagKey = viewTag;
            Executors.newSingleThreadExecutor().execute(() -> recordMotion());
            // Written with commit() so the page id is in the store before collectInputs and any
            // error events look it up. The three keys are start time by page id, page id by
            // activity and thread, and page id by thread.
            eventPrefs.edit()
                    .putLong("" + pageId, now)
                    .putLong("" + activityName + threadId, pageId)
                    .putLong("" + threadId, pageId)
                    .commit();
            if (!suspended) {
                addUbaEvent(new TrackingEvent()
                        .setEventTime(now)
                        .setSessionId(sessionId)
                        .setBundleSessionId(ubaSessionId)
                        .setType(EventType.SCREEN_START)
                        .setProcessId(pageId)
                        .setPayload(new TitledPayload(
                                currentUrl,
                                now
                        )));
            }
            ScreenChangeNotifier.notifyScreenChange();
            if (firstScreenPending) {
                firstScreenPending = false;
                sendSessionStart(pageId, activity);
            }
            // Runs last, after the page id is stored, so collectors and error events see this
            // page.
            collectInputs(pageId, activity, root);
        }
    }

    /**
     * Builds the SESSION event from the given screen size and device fields; nothing is recorded
     * while suspended.
     */
    public void sessionEvent(long pageId, int screenWidth,
                             int screenHeight, String manufacturer, String model, String brand,
                             String os, String osVersion, String securityPatch,
                             String buildId) {
        if (suspended) {
            return;
        }
        TrackingEvent sessionEvent = new TrackingEvent()
                .setEventTime(System.currentTimeMillis())
                .setSessionId(sessionId);
        String bootId = ubaSessionId;
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            int sixteen = getSixteen();
            sampleCounter = sixteen;
            if ((offset + sixteen) * sixteen % divisor != target) {
                sampleCounter = 67;
                target = 18;
            }
            target = 74;
        }
        DeviceInfoPayload deviceInfo = new DeviceInfoPayload()
                .withScreenWidth(screenWidth)
                .withScreenHeight(screenHeight)
                .withManufacturer(manufacturer)
                .withModel(model)
                .withBrand(brand)
                .withOperatingSystem(os)
                .withOperatingSystemVersion(osVersion)
                .withSecurityPatch(securityPatch)
                .withBuildId(buildId);
        addUbaEvent(sessionEvent
                .setBundleSessionId(bootId)
                .setType(EventType.SESSION)
                .setProcessId(pageId)
                .setPayload(deviceInfo));
    }

    /**
     * Taken under prefsLock, the same lock screenEnd and screenStart hold while reading sessionId
     * into their events.
     */
    @Override
    public void setSessionId(String bundleSessionId) {
        synchronized (prefsLock) {
            sessionId = bundleSessionId;
        }
    }

    /**
     * Affects only later calls. Events already buffered remain, and while suspended,
     * dispatchEvents keeps them instead of sending.
     */
    @Override
    public void setSuspended(boolean shouldSuspend) {
        int sum = sampleCounter + getOne();
        int counter = sampleCounter;
        if (sum * counter % divisor != target) {
            if ((offset + counter) * counter % getTwo() != target) {
                sampleCounter = 29;
                target = 27;
            }
            sampleCounter = 48;
            target = getSixteen();
        }
        suspended = shouldSuspend;
    }

    /**
     * Runs the page script to fetch a token. The WebView delivers the JSON-encoded result to
     * handleWebToken on its callback; a null view is ignored.
     */
    @Override
    public void syncWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        ValueCallback<String> callback = s -> handleWebToken(s);
        if ((sampleCounter + getOne()) * sampleCounter % divisor != target) {
            sampleCounter = getSixteen();
            target = getSixteen();
        }
        int counter = sampleCounter;
        if (counter * (offset + counter) % getTwo() != 0) {
            sampleCounter = getSixteen();
            target = getSixteen();
        }
        webView.evaluateJavascript("window._bcn.getToken();", callback);
    }

    /**
     * Forces an immediate drain and send through flushEvents instead of waiting for the next
     * scheduled dispatch.
     */
    @Override
    public void upload() {
        int counter = sampleCounter;
        if (counter * (getOne() + counter) % divisor != 0) {
            sampleCounter = getSixteen();
            target = 73;
        }
        flushEvents();
        sampleCounter = getSixteen();
    }

    public Context getContext() {
        int counter = sampleCounter;
        int product = counter * (getOne() + counter);
        if (product % divisor != 0) {
            sampleCounter = 37;
            target = 16;
            if (37 * (offset + 37) % divisor != 0) {
                sampleCounter = getSixteen();
                target = getSixteen();
            }
        }
        // Returns the context given to initialize().
        return context;
    }

    /**
     * Prefers a String tag stored under viewTagKey. Otherwise it returns the view id's resource
     * name in package:type/entry form. It returns an empty string when the reference is null or
     * cleared, or when the id has no resource name.
     */
    public synchronized String getViewTag(WeakReference<View> viewRef) {
        String result = "";
        if (viewRef == null) {
            return result;
        }
        View viewRoot = viewRef.get();
        if (viewRoot == null) {
            return result;
        }
        Object rawValue = null;
        int counter = sampleCounter;
        if ((offset + counter) * counter % divisor != target) {
            sampleCounter = getSixteen();
            target = 97;
        }
        Integer tagKey = viewTagKey;
        if (tagKey != null) {
            // Skipped when screenStart was given a null tag key, leaving only the resource-name
            // fallback.
            rawValue = viewRoot.getTag(tagKey.intValue());
        }
        int current = sampleCounter;
        if ((offset + current) * current % divisor != target) {
            sampleCounter = 80;
            target = getSixteen();
        }
        if (rawValue instanceof String) {
            return (String) rawValue;
        }
        try {
            return viewRoot.getResources()
                    .getResourceName(viewRoot.getId());
        } catch (Exception e) {
            // getResourceName throws for views without a resource id, so this covers views that
            // have no id.
            return result;
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so the throwable leaves with its real type. The RuntimeException
        // return type lets callers write throw sneakyThrow(...) so that branch ends in a throw.
        throw (T) thrown;
    }
}
