// Stand-in for the game server's API: the event listeners a plugin registered.
package com.hypixel.hytale.server.core.plugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class EventRegistry {

    private final List<Consumer<Object>> listeners = new CopyOnWriteArrayList<>();

    public <E> void register(Class<E> eventType, Consumer<? super E> listener) {
        listeners.add(event -> {
            if (eventType.isInstance(event)) {
                listener.accept(eventType.cast(event));
            }
        });
    }

    /** Hands the event to every listener registered for its type. */
    public void dispatch(Object event) {
        listeners.forEach(listener -> listener.accept(event));
    }
}
