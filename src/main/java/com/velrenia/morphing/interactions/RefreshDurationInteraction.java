/*
 * Restarts the duration of every effect on a player by clearing them all and adding them back at
 * 60 seconds each. It then restarts the flight and speed timers kept in EnableFlyingInteraction
 * and BoostSpeedInteraction. firstRun finds the player, store and world from the context and hands
 * the work to the world's executor. There it records each active effect's asset, reads timer
 * state, clears, re-adds, and last calls the static refresh methods. Two private helpers write
 * fixed speed or flight values into the player's movement settings and push them to the client.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.ActiveEntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interaction that re-applies all active effects to refresh their duration back to full (60s each)
 */
public class RefreshDurationInteraction extends SimpleInstantInteraction {
    private static final Logger LOGGER = Logger.getLogger("RefreshDurationInteraction");
    
    // Full duration for all effects (60 seconds)
    private static final float REFRESH_DURATION = 60.0f;
    
    public static final BuilderCodec<RefreshDurationInteraction> CODEC = BuilderCodec.builder(
            RefreshDurationInteraction.class, RefreshDurationInteraction::new, SimpleInstantInteraction.CODEC
    ).build();

    public RefreshDurationInteraction() {
    }
    
    public RefreshDurationInteraction(String id) {
        super(id);
    }

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(InteractionType interactionType,
                            InteractionContext context,
                            CooldownHandler cooldownHandler) {
        // This try covers only the lookups; each failed lookup logs and returns before any effect
        // is touched.
        try {
            LOGGER.log(Level.INFO, "[RefreshDuration] === REFRESHING ALL EFFECTS! ===");
            
            Ref<EntityStore> entityRef = context.getEntity();
            if (entityRef == null || !entityRef.isValid()) {
                LOGGER.log(Level.WARNING, "[RefreshDuration] Invalid entity reference");
                return;
            }
            
            Store<EntityStore> store = entityRef.getStore();
            if (store == null) {
                LOGGER.log(Level.WARNING, "[RefreshDuration] Store is null");
                return;
            }
            
            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null) {
                LOGGER.log(Level.WARNING, "[RefreshDuration] Player component is null");
                return;
            }
            
            World world = store.getExternalData().getWorld();
            if (world == null) {
                LOGGER.log(Level.WARNING, "[RefreshDuration] World is null");
                return;
            }
            
            // Runs with world as the Executor; the returned future is dropped, so errors show only
            // through the catch inside.
            CompletableFuture.runAsync(() -> {
                try {
                    EffectControllerComponent effectController = store.getComponent(entityRef, 
                        EffectControllerComponent.getComponentType());
                    
                    if (effectController == null) {
                        LOGGER.log(Level.WARNING, "[RefreshDuration] EffectController is null");
                        return;
                    }
                    
                    // Get all active effects
                    ActiveEntityEffect[] activeEffects = effectController.getAllActiveEntityEffects();
                    
                    // A null or empty array returns before clearEffects, so nothing is cleared.
                    if (activeEffects == null || activeEffects.length == 0) {
                        LOGGER.log(Level.INFO, "[RefreshDuration] No active effects to refresh");
                        return;
                    }
                    
                    // Collect effect assets to re-apply and track which ones need timer refresh
                    List<EntityEffect> effectsToReapply = new ArrayList<>();
                    // wasFlying and wasSpeed run parallel to effectsToReapply: all three are
                    // filled in the same iteration, so flag i describes effect i.
                    List<Boolean> wasFlying = new ArrayList<>();
                    List<Boolean> wasSpeed = new ArrayList<>();
                    
                    for (ActiveEntityEffect active : activeEffects) {
                        int effectIndex = active.getEntityEffectIndex();
                        // The index is resolved through the asset map; an index that yields no
                        // asset adds nothing to any of the three lists, which keeps them aligned.
                        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
                        
                        if (effect != null) {
                            effectsToReapply.add(effect);
                            
                            // Check effect ID to determine type
                            String effectId = effect.getId();
                            // Type is decided by substring match on the effect ID, and one ID can
                            // set both flags, e.g. an ID containing both Dragon and Speed.
                            boolean isFlying = effectId.contains("Dragon");
                            boolean isSpeed = effectId.contains("Wolf") || effectId.contains("Trork") || effectId.contains("Speed");
                            
                            wasFlying.add(isFlying);
                            wasSpeed.add(isSpeed);
                            
                            LOGGER.log(Level.INFO, "[RefreshDuration] Storing effect: " + effectId + 
                                " (flying: " + isFlying + ", speed: " + isSpeed + ")");
                        }
                    }
                    
                    // Check active timers before clearing
                    boolean hasSpeedTimer = BoostSpeedInteraction.hasActiveSpeedBoost(player.getUuid());
                    // Timer state is read before any effect changes, so a player with a running
                    // timer gets refreshed even if no re-added effect matches by name.
                    boolean hasFlightTimer = EnableFlyingInteraction.hasActiveFlight(player.getUuid());
                    
                    // Reached only when the array had entries but none resolved to an asset, so no
                    // effects are cleared.
                    if (effectsToReapply.isEmpty()) {
                        LOGGER.log(Level.INFO, "[RefreshDuration] No valid effects found");
                        return;
                    }
                    
                    // Clear all effects first
                    effectController.clearEffects(entityRef, store);
                    LOGGER.log(Level.INFO, "[RefreshDuration] Cleared all effects");
                    
                    // Track which systems need refresh
                    boolean anyFlying = false;
                    boolean anySpeed = false;
                    
                    // Re-apply all effects with 60 second duration
                    for (int i = 0; i < effectsToReapply.size(); i++) {
                        EntityEffect effect = effectsToReapply.get(i);
                        boolean success = effectController.addEffect(entityRef, effect, REFRESH_DURATION, null, store);
                        // Flags count only when addEffect returns true, so a failed re-add cannot
                        // trigger a timer refresh by itself, though the timer state read above
                        // still can.
                        if (success) {
                            LOGGER.log(Level.INFO, "[RefreshDuration] Re-applied: " + effect.getId() + " for " + REFRESH_DURATION + "s");
                            if (wasFlying.get(i)) anyFlying = true;
                            if (wasSpeed.get(i)) anySpeed = true;
                        } else {
                            LOGGER.log(Level.WARNING, "[RefreshDuration] Failed to re-apply: " + effect.getId());
                        }
                    }
                    
                    // Refresh speed boost if it was active
                    if (anySpeed || hasSpeedTimer) {
                        // Example: if effects with IDs containing Wolf and Dragon are both
                        // re-added, anySpeed and anyFlying are both true, and both timers restart
                        // from now.
                        LOGGER.log(Level.INFO, "[RefreshDuration] Refreshing speed with new 60s timer!");
                        BoostSpeedInteraction.refreshSpeedForPlayer(player, world);
                    }
                    
                    // Refresh flight if it was active
                    if (anyFlying || hasFlightTimer) {
                        LOGGER.log(Level.INFO, "[RefreshDuration] Refreshing flight with new 60s timer!");
                        // Restarts flight tracking and its disable countdown from now; no movement
                        // setting is written by this call.
                        EnableFlyingInteraction.refreshFlightForPlayer(player, world);
                    }
                    
                    // The logged count is every effect attempted, including ones whose re-add
                    // failed.
                    LOGGER.log(Level.INFO, "[RefreshDuration] === REFRESH COMPLETE! " + 
                        effectsToReapply.size() + " effects refreshed ===");
                    
                } catch (Exception ex) {
                    // Logged and swallowed, so the future completes normally.
                    LOGGER.log(Level.SEVERE, "[RefreshDuration] Error: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }, world);
            
        } catch (Exception e) {
            // Covers only the synchronous lookups above; the async work has its own handler.
            LOGGER.log(Level.SEVERE, "[RefreshDuration] Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    protected void simulateFirstRun(InteractionType interactionType,
                                    InteractionContext context,
                                    CooldownHandler cooldownHandler) {
        // Client-side prediction - do nothing
    }

    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        return false;
    }

    @Override
    public boolean needsRemoteSync() {
        return true;
    }
    
    /**
     * Refresh speed boost - re-apply movement settings
     */
    private void refreshSpeedBoost(Player player, Ref<EntityStore> entityRef, Store<EntityStore> store) {
        // Edits the settings object in place and pushes it with update only when a connection
        // exists; without one the server-side values still change silently.
        try {
            MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
            if (movementManager != null) {
                MovementSettings settings = movementManager.getSettings();
                if (settings != null) {
                    // Re-apply speed settings
                    settings.baseSpeed = 7.5f;
                    
                    // Also boost the multipliers
                    settings.maxSpeedMultiplier = 1.5f;
                    
                    // All four values are absolute, not multiplied onto the current ones, so
                    // calling this again leaves the same settings.
                    settings.forwardRunSpeedMultiplier = 1.3f;
                    settings.forwardSprintSpeedMultiplier = 1.5f;
                    
                    PacketHandler packetHandler = player.getPlayerConnection();
                    if (packetHandler != null) {
                        movementManager.update(packetHandler);
                        LOGGER.log(Level.INFO, "[RefreshDuration] Speed boost refreshed!");
                    }
                }
            }
        } catch (Exception e) {
            // Logged without a stack trace and not rethrown to the caller.
            LOGGER.log(Level.WARNING, "[RefreshDuration] Error refreshing speed: " + e.getMessage());
        }
    }
    
    /**
     * Refresh flight - re-apply movement settings
     */
    private void refreshFlight(Player player, Ref<EntityStore> entityRef, Store<EntityStore> store) {
        // Writes the same canFly and fly speeds, 12.0 and 8.0, that EnableFlyingInteraction sets
        // in firstRun, but stores no tracking data and schedules no timer.
        try {
            MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
            if (movementManager != null) {
                MovementSettings settings = movementManager.getSettings();
                if (settings != null) {
                    // Re-apply flight settings
                    settings.canFly = true;
                    settings.horizontalFlySpeed = 12.0f;
                    settings.verticalFlySpeed = 8.0f;
                    
                    PacketHandler packetHandler = player.getPlayerConnection();
                    if (packetHandler != null) {
                        movementManager.update(packetHandler);
                        LOGGER.log(Level.INFO, "[RefreshDuration] Flight refreshed!");
                    }
                }
            }
        } catch (Exception e) {
            // Logged at warning level without a stack trace; the caller cannot tell that the
            // refresh failed.
            LOGGER.log(Level.WARNING, "[RefreshDuration] Error refreshing flight: " + e.getMessage());
        }
    }
}
