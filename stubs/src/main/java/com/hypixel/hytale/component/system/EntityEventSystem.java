// Stand-in for the game server's API: a system that handles one kind of event fired at an entity.
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

public abstract class EntityEventSystem<S, E> {

    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<S> archetypeChunk, Store<S> store,
                                CommandBuffer<S> commandBuffer, E event);

    public abstract Query<S> getQuery();

    /** Hands the event to handle when it is of this system's event type. */
    public void dispatch(Object event, Store<S> store, CommandBuffer<S> commandBuffer) {
        if (eventType.isInstance(event)) {
            handle(0, new ArchetypeChunk<>(), store, commandBuffer, eventType.cast(event));
        }
    }
}
