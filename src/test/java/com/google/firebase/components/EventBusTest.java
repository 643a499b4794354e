/*
 * Tests a bus that holds published events until enableDeliveryOfPendingEvents is called, then
 * delivers the held ones in order and later ones at once. It also checks that handlers match only
 * the exact payload type, that subscribing a handler again swaps its executor, and that null
 * arguments throw NullPointerException. The executors here run each task inline and log their own
 * name.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

public class EventBusTest {
    /**
     * Records executor names and handler outputs in order. JUnit creates a new instance for each
     * test, so each test starts with an empty log.
     */
    private final List<String> log = new ArrayList<>();

    /** Runs each task at once and notes the executor's name. */
    private Executor executor(String name) {
        return task -> {
            log.add(name);
            task.run();
        };
    }

    private EventHandler<String> handler(String name) {
        return event -> log.add(name + ":" + event.getPayload());
    }

    @Test
    public void queuedEventsAreDeliveredInOrderOnceEnabledThenAtOnce() {
        EventBus bus = new EventBus(executor("default"));
        bus.subscribe(String.class, handler("h"));
        bus.publish(new Event<>(String.class, "one"));
        bus.publish(new Event<>(String.class, "two"));
        // Nothing runs before delivery is enabled, not even the executor.
        assertEquals(0, log.size());

        bus.enableDeliveryOfPendingEvents();
        bus.publish(new Event<>(String.class, "three"));
        // Each delivery logs the executor first, then the handler's payload.
        assertEquals(java.util.Arrays.asList("default", "h:one", "default", "h:two", "default", "h:three"), log);
    }

    @Test
    public void handlersAreFoundByExactTypeAndResubscribingReplacesTheExecutor() {
        EventBus bus = new EventBus(executor("default"));
        bus.enableDeliveryOfPendingEvents();
        EventHandler<Object> any = event -> log.add("object:" + event.getPayload());
        bus.subscribe(Object.class, any);
        EventHandler<String> strings = handler("h");
        bus.subscribe(String.class, strings);
        bus.subscribe(String.class, executor("mine"), strings);
        bus.publish(new Event<>(String.class, "x"));
        // The Object handler gets nothing for a String event, and only the replacement executor
        // runs.
        assertEquals(java.util.Arrays.asList("mine", "h:x"), log);
    }

    @Test
    public void nullArgumentsAreRejected() {
        EventBus bus = new EventBus(executor("default"));
        for (Runnable call : new Runnable[]{
                () -> bus.publish(null),
                () -> bus.subscribe(null, handler("h")),
                () -> bus.subscribe(String.class, null),
                () -> bus.subscribe(String.class, null, handler("h"))}) {
            try {
                call.run();
                fail("accepted null");
            } catch (NullPointerException expected) {
                // rejected
            }
        }
    }
}
