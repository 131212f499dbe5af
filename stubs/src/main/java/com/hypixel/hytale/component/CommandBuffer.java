// Stand-in for the game server's API: changes queued by a system, applied to the store after it ran.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;

public class CommandBuffer<S> {

    private final Store<S> store;
    private final List<Runnable> changes = new ArrayList<>();

    public CommandBuffer(Store<S> store) {
        this.store = store;
    }

    public <T> void addComponent(Ref<S> ref, ComponentType<S, T> type, T component) {
        changes.add(() -> store.addComponent(ref, type, component));
    }

    public void apply() {
        changes.forEach(Runnable::run);
        changes.clear();
    }
}
