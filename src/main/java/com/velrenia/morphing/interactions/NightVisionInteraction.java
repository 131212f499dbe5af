/*
 * Defines an interaction that the codec can build from asset data and whose server-side run writes
 * a single info log line; it reads nothing from the context and changes no player or world state.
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
 * Interaction for the Night Vision ability; currently only logs when triggered
 */
public class NightVisionInteraction extends SimpleInstantInteraction {
    private static final Logger LOGGER = Logger.getLogger("NightVisionInteraction");
    
    /**
     * Adds no fields of its own to the parent codec; instances come from the implicit no-argument
     * constructor, since none is declared.
     */
    public static final BuilderCodec<NightVisionInteraction> CODEC =
        BuilderCodec.builder(NightVisionInteraction.class, NightVisionInteraction::new, SimpleInstantInteraction.CODEC)
        .build();
    
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }
    
    @Override
    protected void firstRun(InteractionType interactionType, 
                           InteractionContext context, 
                           CooldownHandler cooldownHandler) {
        // The only effect; the interaction type, context and cooldown handler go unused.
        LOGGER.log(Level.INFO, "[NightVision] === INTERACTION TRIGGERED! ===");
    }
    
    @Override
    protected void simulateFirstRun(InteractionType interactionType, 
                                   InteractionContext context, 
                                   CooldownHandler cooldownHandler) {
        // Client-side prediction - do nothing
    }
    
    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        // Returns false with nothing added to the collector.
        return false;
    }
    
    @Override
    public boolean needsRemoteSync() {
        return true;
    }
}
