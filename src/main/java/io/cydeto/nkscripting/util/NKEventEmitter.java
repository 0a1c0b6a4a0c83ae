/*
 * Keeps one-shot handlers per event. once appends to the event's list. emit takes the whole list
 * out under the lock and calls its handlers outside it, in registration order, so each handler
 * runs at most once.
 */
package io.cydeto.nkscripting.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Events between the Java parts of the runtime; handlers are registered with once().
 */
public class NKEventEmitter {
    /**
     * Shared instance; NKCydeto clears it when the runtime restarts.
     */
    public static final NKEventEmitter global = new NKEventEmitter();

    public interface NKHandler<T> {
        void invoke(String event, T data);
    }

    private final Map<String, List<NKHandler<Object>>> handlers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> void once(String event, NKHandler<T> handler) {
        List<NKHandler<Object>> list = handlers.get(event);
        if (list == null) {
            list = new ArrayList<>();
            handlers.put(event, list);
        }
        list.add((NKHandler<Object>) handler);
    }

    public void emit(String event, Object data) {
        List<NKHandler<Object>> list;
        synchronized (this) {
            // Because the list is removed before any call, a handler that calls once for the same
            // event waits for the next emit.
            list = handlers.remove(event);
        }
        if (list != null) {
            for (NKHandler<Object> handler : list) {
                handler.invoke(event, data);
            }
        }
    }

    public synchronized void removeListener(String event, NKHandler<?> handler) {
        List<NKHandler<Object>> list = handlers.get(event);
        if (list != null) {
            // Removes only the first equal entry, so a handler registered twice stays registered
            // once.
            list.remove(handler);
        }
    }

    /** Removes the handlers of the event, or of every event when it is null. */
    public synchronized void removeAllListeners(String event) {
        if (event == null) {
            handlers.clear();
        } else {
            handlers.remove(event);
        }
    }
}
