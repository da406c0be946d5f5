package com.assaabloy.mobilekeys.api;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.filelogger.MobileKeysLogging;
import com.assaabloy.mobilekeys.api.internal.MobileKeysFactory;
import com.assaabloy.mobilekeys.api.internal.ReflectionCache;
import com.assaabloy.mobilekeys.api.internal.device.DeviceHelper;
import com.assaabloy.mobilekeys.api.internal.device.DgHelper;
import com.assaabloy.mobilekeys.api.internal.logging.MobileKeysLoggingImpl;
import com.assaabloy.mobilekeys.api.internal.network.NetworkStateChecker;
import com.assaabloy.mobilekeys.common.core.setup.SetupComponent;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

public final class LorvoTorApi implements MobileKeysFactory {

    private static long seed;
    private static int flowState;
    private static int flowSeed;
    private static char firstSeedChar;
    private static char secondSeedChar;
    private static char thirdSeedChar;
    private static char fourthSeedChar;

    /**
     * The JVM initializes this holder class only on its first access, so the single instance is
     * created lazily and exactly once.
     */
    public static final class InstanceHolder {

        static final LorvoTorApi instance = new LorvoTorApi();
    }

    private Context context;

    private ScanConfiguration scanConfiguration;

    private ApiConfiguration apiConfiguration;

    private boolean initialized;

    private NetworkStateChecker networkStateChecker;

    private ReaderConnectionController readerConnectionController;

    private DgHelper dGHelper;

    private MobileKeysLogging lorvoTorLoggingImpl;

    private DeviceHelper deviceHelper;

    public final synchronized ReaderConnectionController getReaderConnectionController() {
        int next = flowSeed + 125;
        flowState = next % 128;
        if (next % 2 != 0) {
            assertInitialized();
            ReaderConnectionController current = readerConnectionController;
            int trap = 49 / 0;
            if (current == null) {
                readerConnectionController = createReaderConnectionController();
            }
        } else {
            assertInitialized();
            // The controller is created once, on first request after initialization, and then
            // reused.
            if (readerConnectionController == null)
                readerConnectionController = createReaderConnectionController();
        }
        ReaderConnectionController result = readerConnectionController;
        next = flowSeed + 69;
        flowState = next % 128;
        if (next % 2 == 0) {
            return result;
        }
        throw null;
    }

    public final void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        // Reflectively resolved members are cached by id
        Map cache;
        DgHelper helper;
        try {
            cache = ReflectionCache.memberCache;
            // The resolved constructor is stored under its id, so later calls skip the reflective
            // lookup.
            Object constructor = cache.get(-1706575879);
            if (constructor == null) {
                char key = (char) View.resolveSize(0, 0);
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                constructor = ((Class) ReflectionCache.resolveClass(key,
                        (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1) + 88,
                        48 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)))
                        .getDeclaredConstructor((Class[]) null);
                cache.put(-1706575879, constructor);
            }
            helper = (DgHelper) ((Constructor) constructor).newInstance((Object[]) null);
        } catch (Throwable thrown) {
            // Reflection wraps failures from the invoked code, so the cause is rethrown when
            // present and the caller sees the original exception.
            Throwable cause = thrown.getCause();
            throw sneakyThrow(cause != null ? cause : thrown);
        }
        // The helper is assigned before the checks below, so it is replaced even when those checks
        // reject the call.
        dGHelper = helper;

        // Both checks run before context and configuration are stored, so a rejected call leaves
        // those fields unchanged.
        assertNotDebugSdkOnReleaseBuild(context);

        assertNotInitialized();

        deviceHelper = new DeviceHelper(context);

        // Use the application context to ensure that the activity context is not stored.
        this.context = context.getApplicationContext();

        this.scanConfiguration = scanConfiguration;
        this.apiConfiguration = apiConfiguration;

        // This receives the context as passed in, not the application context stored above.
        networkStateChecker = new NetworkStateChecker(context);

        try {
            Object constructor = cache.get(-1776493151);
            if (constructor == null) {
                char key = (char) (1202 - (android.os.Process.getThreadPriority(0) + 20 >> 6));
                long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                constructor = ((Class) ReflectionCache.resolveClass(key,
                        293 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                        KeyEvent.keyCodeFromString("") + 47)).getDeclaredConstructor((Class[]) null);
                cache.put(-1776493151, constructor);
            }
            // A new instance of the resolved class is the only argument to the static method "d",
            // which takes a SetupComponent. The null receiver works only because the method is
            // static.
            Object[] args = {((Constructor) constructor).newInstance((Object[]) null)};
            Object method = cache.get(134968614);
            if (method == null) {
                method = ((Class) ReflectionCache.resolveClass((char) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
                        View.MeasureSpec.makeMeasureSpec(0, 0) + 755,
                        43 - (android.os.Process.myPid() >> 22)))
                        .getMethod("d", SetupComponent.class);
                cache.put(134968614, method);
            }
            ((Method) method).invoke(null, args);
        } catch (Throwable thrown) {
            Throwable cause = thrown.getCause();
            throw sneakyThrow(cause != null ? cause : thrown);
        }

        // The flag is set only after the setup call returns. If that call throws, the instance
        // stays uninitialized and a later initialize call is not rejected by assertNotInitialized.
        initialized = true;
        int next = flowSeed + 111;
        flowState = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
    }

    public final synchronized boolean isInitialized() {
        int current = flowSeed;
        int next = current + 9;
        flowState = next % 128;
        if (next % 2 == 0) {
            boolean the_initialized = initialized;

            current += 17;
            flowState = current % 128;
            return the_initialized;
        }
        throw null;
    }

    public final MobileKeysLogging logger() {
        int next = flowSeed + 51;
        flowState = next % 128;
        if (next % 2 != 0) {
            dGHelper.validate();
            assertInitialized();
            throw null;
        }
        dGHelper.validate();
        assertInitialized();
        // The logger is created on first use from the configured applicationId, which requires
        // initialize to have run.
        if (lorvoTorLoggingImpl == null) {
            lorvoTorLoggingImpl = new MobileKeysLoggingImpl(context, apiConfiguration.applicationId());
            flowState = (flowSeed + 109) % 128;
        }
        MobileKeysLogging logging = lorvoTorLoggingImpl;
        flowState = (flowSeed + 103) % 128;
        return logging;
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
