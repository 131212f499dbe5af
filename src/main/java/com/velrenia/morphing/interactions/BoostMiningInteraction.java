/*
 * Defines an instant interaction whose only work on its first run is writing an INFO log line. It
 * keeps no state and changes nothing in the world. The other overrides set how the framework
 * treats it: data is waited for from the server, remote sync is requested, walk reports false, and
 * the client-side simulation does nothing. CODEC builds it from the no-argument constructor and
 * reads only the fields of the SimpleInstantInteraction codec.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;

import javax.annotation.Nonnull;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BoostMiningInteraction extends SimpleInstantInteraction
{
    private static final Logger LOGGER = Logger.getLogger("BoostMiningInteraction");

    @Override
    public WaitForDataFrom getWaitForDataFrom()
    {
        return WaitForDataFrom.Server;
    }

    /**
     * Runs once per trigger on the server. It looks up no entity, so it logs the same line even
     * when the context holds no valid player.
     */
    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler)
    {
        LOGGER.log(Level.INFO, "[BoostMining] === INTERACTION TRIGGERED! ===");
    }

    @Override
    protected void simulateFirstRun(@Nonnull InteractionType type,
                                    @Nonnull InteractionContext context,
                                    @Nonnull CooldownHandler cooldownHandler)
    {
        // Empty
    }

    @Override
    public boolean walk(@Nonnull Collector collector,
                        @Nonnull InteractionContext context)
    {
        return false;
    }

    @Override
    public boolean needsRemoteSync()
    {
        return true;
    }

    public static final BuilderCodec<BoostMiningInteraction> CODEC = BuilderCodec
            .builder(BoostMiningInteraction.class,
                    BoostMiningInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .build();
}
