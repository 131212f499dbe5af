// Stand-in for the game server's API: an interaction that does its work at once when it fires.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;

public abstract class SimpleInstantInteraction extends Interaction {

    public static final BuilderCodec<SimpleInstantInteraction> CODEC =
            BuilderCodec.builder(SimpleInstantInteraction.class, null, null).build();

    public SimpleInstantInteraction() {
    }

    /** The id names an interaction asset; this stand-in loads none. */
    public SimpleInstantInteraction(String id) {
    }

    public abstract WaitForDataFrom getWaitForDataFrom();

    protected abstract void firstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler);

    protected void simulateFirstRun(InteractionType type, InteractionContext context, CooldownHandler cooldownHandler) {
    }

    public boolean walk(Collector collector, InteractionContext context) {
        return false;
    }

    public boolean needsRemoteSync() {
        return false;
    }

    /** Fires the interaction on the server, as an item's use does. */
    public void run(InteractionType type, InteractionContext context) {
        firstRun(type, context, new CooldownHandler());
    }
}
