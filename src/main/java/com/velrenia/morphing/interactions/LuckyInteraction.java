/*
 * Defines an interaction that the codec can build from asset data and that, when it runs on the
 * server, only writes an info log line; it reads nothing from the context and changes no state.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interaction for the Lucky ability; currently only logs when triggered
 */
public class LuckyInteraction extends SimpleInstantInteraction {
    private static final Logger LOGGER = Logger.getLogger("LuckyInteraction");
    
    /**
     * Adds no fields to the parent codec and builds instances through the implicit no-argument
     * constructor, since the class declares no constructor.
     */
    public static final BuilderCodec<LuckyInteraction> CODEC =
        BuilderCodec.builder(LuckyInteraction.class, LuckyInteraction::new, SimpleInstantInteraction.CODEC)
        .build();
    
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }
    
    @Override
    protected void firstRun(InteractionType interactionType, 
                           InteractionContext context, 
                           CooldownHandler cooldownHandler) {
        // Logging is the only effect: the interaction type, the context and the cooldown handler
        // are all ignored.
        LOGGER.log(Level.INFO, "[Lucky] === INTERACTION TRIGGERED! ===");
    }
    
    @Override
    protected void simulateFirstRun(InteractionType interactionType, 
                                   InteractionContext context, 
                                   CooldownHandler cooldownHandler) {
        // Client-side prediction - do nothing
    }
    
    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        // Returns false and leaves the collector untouched.
        return false;
    }
    
    @Override
    public boolean needsRemoteSync() {
        return true;
    }
}
