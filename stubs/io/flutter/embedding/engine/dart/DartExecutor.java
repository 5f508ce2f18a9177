// Stand-in for the Flutter engine's DartExecutor, the messenger between Java and Dart. No Dart
// runs: this class also plays the Dart side for the example and the tests. Dart calls a method on
// a channel and gets its Reply; it sees each message the Java side sends with invokeMethod; it
// listens on event channels. Handlers run on the main thread, as in the engine.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Flutter's DartExecutor passes ByteBuffer messages to a running Dart isolate. This one keeps Java
 * objects, records what is sent and calls the handlers itself.
 */
public class DartExecutor implements BinaryMessenger {

    /** Dart side: told of each message the Java side sends. */
    public interface Listener {
        void onMessage(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, List<MethodCall>> received = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Listener listener;

    @Override
    public synchronized void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        MethodCall call = new MethodCall(method, arguments);
        Listener current;
        synchronized (this) {
            List<MethodCall> calls = received.get(channel);
            if (calls == null) {
                calls = new ArrayList<>();
                received.put(channel, calls);
            }
            calls.add(call);
            current = listener;
        }
        if (current != null) {
            current.onMessage(channel, call);
        }
    }

    @Override
    public synchronized void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** Dart side: sets who is told of each message the Java side sends. */
    public synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Dart side: the messages the Java side has sent on a channel, oldest first. */
    public synchronized List<MethodCall> received(String channel) {
        List<MethodCall> calls = received.get(channel);
        return calls == null ? Collections.<MethodCall>emptyList() : new ArrayList<>(calls);
    }

    /** Dart side: the names of the methods the Java side has sent on a channel, oldest first. */
    public List<String> receivedMethods(String channel) {
        List<String> methods = new ArrayList<>();
        for (MethodCall call : received(channel)) {
            methods.add(call.method);
        }
        return methods;
    }

    /**
     * Dart side: calls a method on a channel. The handler runs on the main thread (at once when
     * called there); the Reply is filled when the Java side answers. A channel with no handler
     * answers notImplemented, and an exception in the handler answers an error, as in the engine.
     */
    public Reply call(final String channel, final String method, final Object arguments) {
        final Reply reply = new Reply();
        Runnable run = new Runnable() {
            @Override
            public void run() {
                MethodChannel.MethodCallHandler handler;
                synchronized (DartExecutor.this) {
                    handler = methodHandlers.get(channel);
                }
                if (handler == null) {
                    reply.notImplemented();
                    return;
                }
                try {
                    handler.onMethodCall(new MethodCall(method, arguments), reply);
                } catch (RuntimeException e) {
                    // Flutter's method channel answers with e.getMessage() and a stack trace as
                    // details, while this gives e.toString() and no details.
                    reply.error("error", e.toString(), null);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
        return reply;
    }

    /** Dart side: starts listening on an event channel; the Events gather what it sends. */
    public Events listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler;
        synchronized (this) {
            handler = streamHandlers.get(channel);
        }
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        Events events = new Events();
        handler.onListen(arguments, events);
        return events;
    }

    /** The Java side's one answer to a Dart call. */
    public static final class Reply implements MethodChannel.Result {
        private boolean done;
        private boolean implemented = true;
        private Object value;
        private String errorCode;
        private String errorMessage;

        @Override
        public synchronized void success(Object result) {
            submit();
            value = result;
        }

        @Override
        public synchronized void error(String code, String message, Object details) {
            submit();
            errorCode = code;
            errorMessage = message;
        }

        @Override
        public synchronized void notImplemented() {
            submit();
            implemented = false;
        }

        private void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            notifyAll();
        }

        public synchronized boolean isDone() {
            return done;
        }

        public synchronized boolean isImplemented() {
            return implemented;
        }

        /** The success value; null before the answer, for an error, or for notImplemented. */
        public synchronized Object value() {
            return value;
        }

        /** The error code, or null when the answer is no error. */
        public synchronized String errorCode() {
            return errorCode;
        }

        public synchronized String errorMessage() {
            return errorMessage;
        }

        @Override
        public synchronized String toString() {
            if (!done) {
                return "(no answer yet)";
            }
            if (!implemented) {
                return "notImplemented";
            }
            if (errorCode != null) {
                return "error " + errorCode + ": " + errorMessage;
            }
            return "success " + value;
        }
    }

    /** What an event channel sent to its Dart listener. */
    public static final class Events implements EventChannel.EventSink {
        public final List<Object> values = Collections.synchronizedList(new ArrayList<Object>());
        public final List<String> errorCodes = Collections.synchronizedList(new ArrayList<String>());
        public volatile boolean ended;

        @Override
        public void success(Object event) {
            // Still records events after endOfStream, where Flutter's sink drops anything sent
            // once the stream has ended.
            values.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            errorCodes.add(errorCode);
        }

        @Override
        public void endOfStream() {
            ended = true;
        }
    }
}
