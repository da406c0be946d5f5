// Stand-in for Flutter's engine (io.flutter.plugin.common.BinaryMessenger): no Flutter engine is
// served by any registry here. Instead of bytes, it routes calls by channel name to the handler
// that a plugin set on that name; the host example plays Flutter's part through it.
package io.flutter.plugin.common;

import android.os.Looper;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel);
        else methodHandlers.put(channel, handler);
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel);
        else streamHandlers.put(channel, handler);
    }

    /**
     * Sends a method call to the handler on the channel; with none there, the call is not
     * implemented. As in Flutter's engine, a handler that throws a RuntimeException answers
     * "error" with its message and stack trace, one that throws another Exception gets an empty
     * reply (not implemented, to Dart), and the reply is given once, on the main thread.
     */
    public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        MethodChannel.Result reply = new MethodChannel.Result() {
            private final AtomicBoolean done = new AtomicBoolean();

            private void once() {
                if (done.getAndSet(true)) throw new IllegalStateException("Reply already submitted");
                onMainThread();
            }

            public void success(Object value) { once(); result.success(value); }

            public void error(String code, String message, Object details) { once(); result.error(code, message, details); }

            public void notImplemented() { once(); result.notImplemented(); }
        };
        try {
            handler.onMethodCall(call, reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), android.util.Log.getStackTraceString(e));
        } catch (Exception e) {
            reply.notImplemented();
        }
    }

    /** Replies and events reach Dart from the main thread only. */
    private static void onMainThread() {
        if (!Looper.getMainLooper().isCurrentThread()) {
            throw new RuntimeException("Replies and events must be sent on the main thread, not on "
                    + Thread.currentThread().getName());
        }
    }

    /**
     * Subscribes the sink to the stream handler on the channel (its events are taken on the main
     * thread only); false when no handler is set there.
     */
    public boolean listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        handler.onListen(arguments, new EventChannel.EventSink() {
            public void success(Object event) { onMainThread(); sink.success(event); }

            public void error(String code, String message, Object details) { onMainThread(); sink.error(code, message, details); }

            public void endOfStream() { onMainThread(); sink.endOfStream(); }
        });
        return true;
    }

    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) handler.onCancel(arguments);
    }
}
