/*
 * Plugin entry point that wires the morph and potion features into the server. The constructor
 * stores itself in a static field so other classes, such as `UseItemEventSystem`, can reach the
 * plugin logger through `getInstance()`. During `setup` it registers eight interaction types with
 * the interaction codec registry, the `/morph` command and the homeward-potion event system. It
 * also adds a disconnect listener that cancels a player's pending flight-disable timer, then logs
 * a startup banner. `shutdown` only delegates to the base class and logs.
 */
package com.velrenia.morphing;

import com.velrenia.morphing.interactions.BoostMiningInteraction;
import com.velrenia.morphing.interactions.BoostSpeedInteraction;
import com.velrenia.morphing.interactions.CleanseMorphInteraction;
import com.velrenia.morphing.interactions.EnableFlyingInteraction;
import com.velrenia.morphing.interactions.LuckyInteraction;
import com.velrenia.morphing.interactions.NightVisionInteraction;
import com.velrenia.morphing.interactions.RefreshDurationInteraction;
import com.velrenia.morphing.interactions.TeleportHomeInteraction;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import java.util.logging.Level;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * NotEnoughPotions Plugin
 * Adds morph potions offering custom transformations
 */
public class Main extends JavaPlugin {

    /**
     * Assigned by the constructor and null until then; `UseItemEventSystem` dereferences it for
     * logging on every event it handles.
     */
    private static Main instance;

    /**
     * The instance is published here rather than in `setup`, so `getInstance()` already works by
     * the time any registered system or command runs.
     */
    public Main(@NonNullDecl JavaPluginInit init) {
        super(init);
        instance = this;
    }

    @Override
    protected void setup() {
        super.setup();

        // Register custom interactions
        registerCustomInteractions();

        // Register commands
        getCommandRegistry().registerCommand(new MorphCommand());

        // Register the homeward potion's event system and the flight timer cleanup on disconnect
        getEntityStoreRegistry().registerSystem(new UseItemEventSystem());
        // On disconnect the player's UUID is passed to `MorphCommand.onPlayerDisconnect`, which
        // removes and cancels any scheduled flight-disable task so it never fires for a player who
        // has left.
        getEventRegistry().register(PlayerDisconnectEvent.class,
                event -> MorphCommand.onPlayerDisconnect(event.getPlayerRef().getUuid()));
        // These log lines list interaction names by hand; they do not reflect what was actually
        // registered.
        getLogger().at(Level.INFO).log("=== Not Enough Potions v4.0 loaded! ===");
        getLogger().at(Level.INFO).log("=== Clean event-driven architecture - no polling! ===");
        getLogger().at(Level.INFO).log("=== Custom interactions registered: ===");
        getLogger().at(Level.INFO).log("  - TeleportHome, EnableFlying, BoostSpeed");
        getLogger().at(Level.INFO).log("  - BoostMining, Lucky, NightVision, CleanseMorph, RefreshDuration");
    }

    /**
     * Register all custom interaction types
     */
    private void registerCustomInteractions() {
        // All eight registrations share one try block, so an exception from any of them skips the
        // rest and the success log line. The error is logged at SEVERE with a stack trace, and
        // `setup` then continues with command and system registration.
        try {
            // The string is the type name under which the interaction codec registry decodes this
            // interaction class, using the class's own `CODEC`.
            getCodecRegistry(Interaction.CODEC).register("TeleportHome",
                    TeleportHomeInteraction.class, TeleportHomeInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("EnableFlying",
                    EnableFlyingInteraction.class, EnableFlyingInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("BoostSpeed",
                    BoostSpeedInteraction.class, BoostSpeedInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("BoostMining",
                    BoostMiningInteraction.class, BoostMiningInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("Lucky",
                    LuckyInteraction.class, LuckyInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("NightVision",
                    NightVisionInteraction.class, NightVisionInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("CleanseMorph",
                    CleanseMorphInteraction.class, CleanseMorphInteraction.CODEC);
            getCodecRegistry(Interaction.CODEC).register("RefreshDuration",
                    RefreshDurationInteraction.class, RefreshDurationInteraction.CODEC);
            getLogger().at(Level.INFO).log("[Interactions] All 8 custom interactions registered!");
        } catch (Exception e) {
            getLogger().at(Level.SEVERE).log("[Interactions] Failed to register: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void shutdown() {
        // The base shutdown runs before the unload message is logged.
        super.shutdown();
        getLogger().at(Level.INFO).log("=== Not Enough Potions unloaded! ===");
    }

    /**
     * Returns whichever instance was constructed most recently, or null if none has been.
     */
    public static Main getInstance() {
        return instance;
    }
}
