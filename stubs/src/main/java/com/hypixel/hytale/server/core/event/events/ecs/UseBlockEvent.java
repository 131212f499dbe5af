// Stand-in for the game server's API: a player using the item in hand on a block.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;

public class UseBlockEvent {

    /** Fired before the use takes effect. */
    public static class Pre extends UseBlockEvent {
        private final InteractionType interactionType;
        private final InteractionContext context;

        public Pre(InteractionType interactionType, InteractionContext context) {
            this.interactionType = interactionType;
            this.context = context;
        }

        public InteractionType getInteractionType() {
            return interactionType;
        }

        public InteractionContext getContext() {
            return context;
        }
    }
}
