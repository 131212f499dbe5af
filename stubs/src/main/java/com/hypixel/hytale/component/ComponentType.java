// Stand-in for the game server's API: the key of one kind of component, with what the server does when one is added.
package com.hypixel.hytale.component;

import java.util.function.BiConsumer;

public class ComponentType<S, T> {

    private final BiConsumer<Ref<S>, T> onAdded;

    public ComponentType() {
        this((ref, component) -> { });
    }

    public ComponentType(BiConsumer<Ref<S>, T> onAdded) {
        this.onAdded = onAdded;
    }

    void added(Ref<S> ref, T component) {
        onAdded.accept(ref, component);
    }
}
