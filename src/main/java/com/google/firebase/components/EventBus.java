package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/** Event bus that provides methods for publishing a event and support for handling subscriptions. */
class EventBus implements Subscriber, Publisher {
    /** @GuardedBy("this") */
    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> eventHandlers =
            new HashMap<>();
    /** @GuardedBy("this") */
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

    private final Executor defaultExecutor;

    EventBus(Executor defaultExecutor) {
        this.defaultExecutor = defaultExecutor;
    }

    /**
     * Allows events in the queue to be dispatched. Until this is called, published events are saved
     * in a queue; afterwards they are dispatched immediately.
     */
    final void enableDeliveryOfPendingEvents() {
        // Take the queue under the lock but dispatch after releasing it, so handlers never run
        // while this bus's lock is held.
        Queue<Event<?>> localPending = null;
        synchronized (this) {
            if (pendingEvents != null) {
                // Dispatch happens outside of the `this` lock.
                // Setting it to null allows us to know at publish time if events
                // should be queued or dispatched immediately.
                localPending = pendingEvents;
                // Once this is null, every later publish dispatches at once, and further calls to
                // this method do nothing.
                pendingEvents = null;
            }
        }
        if (localPending != null) {
            // Events published by other threads while this loop runs are dispatched directly, so
            // they may reach handlers before older queued ones.
            for (Event<?> event : localPending) {
                publish(event);
            }
        }
    }

    /** Queues the event while delivery is not yet enabled, otherwise hands it to every subscriber. */
    @SuppressWarnings("unchecked")
    public void publish(Event<?> event) {
        // A null event is rejected before it can enter the queue.
        Preconditions.checkNotNull(event);
        synchronized (this) {
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Each handler runs on its own executor, so handlers of the same event may run
        // concurrently and in any order.
        for (Map.Entry<EventHandler<Object>, Executor> entry : getSubscribers(event)) {
            entry.getValue().execute(() -> entry.getKey().handle((Event<Object>) event));
        }
    }

    /**
     * Get the handlers and their Executor objects registered for the event's type.
     *
     * @param event
     */
    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribers(Event<?> event) {
        // Lookup is by the exact class from getType(); handlers registered for a supertype are not
        // found.
        Map<EventHandler<Object>, Executor> handlers = eventHandlers.get(event.getType());
        if (handlers == null) {
            return Collections.emptySet();
        }
        // This is the live entry set of a ConcurrentHashMap, not a copy, so iterating it while
        // others subscribe does not throw.
        return handlers.entrySet();
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
        // Uses the executor passed to the constructor.
        subscribe(type, defaultExecutor, handler);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> void subscribe(
            Class<T> type, Executor executor, EventHandler<? super T> handler) {
        // All arguments are checked before the map is touched, so a bad call leaves no empty entry
        // behind.
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        Preconditions.checkNotNull(executor);
        // The handler map for a type is created on its first subscription.
        if (!eventHandlers.containsKey(type)) {
            eventHandlers.put(type, new ConcurrentHashMap<>());
        }
        ConcurrentHashMap<EventHandler<Object>, Executor> map = eventHandlers.get(type);
        // Subscribing an equal handler again replaces its executor rather than adding a second
        // delivery.
        map.put((EventHandler<Object>) handler, executor);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(handler);
        ConcurrentHashMap<EventHandler<Object>, Executor> handlers = eventHandlers.get(type);
        if (handlers == null) {
            return;
        }
        handlers.remove(handler);
        if (handlers.isEmpty()) {
            eventHandlers.remove(type);
        }
    }
}
