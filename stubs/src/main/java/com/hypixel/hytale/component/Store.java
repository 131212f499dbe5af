// Stand-in for the game server's API: holds each entity's components.
package com.hypixel.hytale.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Store<S> {

    private final S externalData;
    private final Map<Ref<S>, Map<ComponentType<S, ?>, Object>> components = new ConcurrentHashMap<>();

    public Store(S externalData) {
        this.externalData = externalData;
    }

    public S getExternalData() {
        return externalData;
    }

    @SuppressWarnings("unchecked")
    public <T> T getComponent(Ref<S> ref, ComponentType<S, T> type) {
        Map<ComponentType<S, ?>, Object> entity = components.get(ref);
        return entity == null ? null : (T) entity.get(type);
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        components.computeIfAbsent(ref, r -> new ConcurrentHashMap<>()).put(type, component);
        type.added(ref, component);
    }

    boolean holds(Ref<S> ref) {
        return components.containsKey(ref);
    }
}
