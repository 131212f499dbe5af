/*
 * Clears a player's active entity effects and ends any flight or speed boost that
 * EnableFlyingInteraction or BoostSpeedInteraction is tracking for them. firstRun resolves the
 * player and world from the context. On the world's executor it then checks the effect list and
 * both classes' static trackers by UUID, and returns early if all three are empty. For each active
 * tracker it first cancels the tracking through the owning class's static method and then restores
 * movement at once. disableFlight handles the immediate flight shutdown by editing settings,
 * resetting defaults and sending a movement-state packet.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.SavedMovementStates;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.protocol.packets.player.SetMovementStates;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.ActiveEntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Custom interaction for cleansing active effects and timers.
 * 
 * This interaction:
 * 1. Clears all active effects from EffectControllerComponent
 * 2. Cancels ALL active timers (flight, speed)
 * 3. Does NOT remove the active morph (morph stays)
 */
public class CleanseMorphInteraction extends SimpleInstantInteraction
{
    private static final Logger LOGGER = Logger.getLogger("CleanseMorphInteraction");

    /**
     * CODEC uses this constructor through its constructor reference.
     */
    public CleanseMorphInteraction()
    {
    }

    /**
     * A constructor with an id is also provided, passing it to the base class.
     */
    public CleanseMorphInteraction(String id)
    {
        super(id);
    }

    @Override
    public WaitForDataFrom getWaitForDataFrom()
    {
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(@Nonnull InteractionType type,
                            @Nonnull InteractionContext context,
                            @Nonnull CooldownHandler cooldownHandler)
    {
        try
        {
            LOGGER.log(Level.INFO, "[CleanseMorph] === CLEANSING EFFECTS! ===");
            
            // Each missing piece below logs a warning and returns before any work is queued.
            Ref<EntityStore> entityRef = context.getEntity();
            
            if (entityRef == null || !entityRef.isValid())
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] Invalid entity reference");
                return;
            }
            
            Store<EntityStore> store = entityRef.getStore();
            if (store == null)
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] Store is null");
                return;
            }
            
            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null)
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] Player component is null");
                return;
            }
            
            World world = store.getExternalData().getWorld();
            if (world == null)
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] World is null");
                return;
            }
            
            // Read before the async block, because both trackers are looked up by this UUID.
            final UUID playerId = player.getUuid();
            LOGGER.log(Level.INFO, "[CleanseMorph] Player UUID: " + playerId);
            
            // Run on the world's executor
            CompletableFuture.runAsync(() -> {
                // With world as the executor, every check and change below runs on the world's
                // executor after firstRun has returned, and its errors are logged by the inner
                // catch.
                try
                {
                    EffectControllerComponent effectController = 
                            store.getComponent(entityRef, EffectControllerComponent.getComponentType());
                    
                    // Check if something to cleanse
                    boolean hasEffects = false;
                    boolean hasFlightTimer = EnableFlyingInteraction.hasActiveFlight(playerId);
                    // hasActiveSpeedBoost is true only while BoostSpeedInteraction still holds
                    // data for this UUID, so a boost whose reset timer has already taken that data
                    // counts as inactive.
                    boolean hasSpeedTimer = BoostSpeedInteraction.hasActiveSpeedBoost(playerId);

                    if (effectController != null)
                    {
                        ActiveEntityEffect[] activeEffects = effectController.getAllActiveEntityEffects();
                        // A null array and an empty one both count as no effects. A missing
                        // controller also leaves hasEffects false but still lets the timers be
                        // cleansed.
                        hasEffects = activeEffects != null && activeEffects.length > 0;
                    }
                    
                    // If nothing to cleanse, skip
                    if (!hasEffects && !hasFlightTimer && !hasSpeedTimer)
                    {
                        LOGGER.log(Level.INFO, "[CleanseMorph] No active effects or timers to cleanse, skipping");
                        return;
                    }
                    
                    // For example, a player with two effects and no boosts gets only clearEffects,
                    // while a player with only a speed boost skips clearEffects and gets only the
                    // speed reset.
                    LOGGER.log(Level.INFO, "[CleanseMorph] Found effects=" + hasEffects + 
                              ", flight=" + hasFlightTimer + ", speed=" + hasSpeedTimer);
                    
                    // 1. Clear all active effects (buffs/debuffs)
                    if (effectController != null && hasEffects)
                    {
                        effectController.clearEffects(entityRef, store);
                        LOGGER.log(Level.INFO, "[CleanseMorph] Cleared all effects");
                    }
                    
                    // 2. Cancel flight if active
                    if (hasFlightTimer)
                    {
                        // Flight tracking is cancelled through EnableFlyingInteraction first, and
                        // disableFlight then turns flight off now instead of leaving it to that
                        // class.
                        EnableFlyingInteraction.cancelFlightForPlayer(playerId);
                        // Also disable flight immediately
                        disableFlight(player, entityRef, store);
                    }
                    
                    // 3. Cancel speed if active
                    if (hasSpeedTimer)
                    {
                        // cancelSpeedForPlayer removes the stored data and the timer but leaves
                        // the raised settings, so the defaults are restored right after on this
                        // thread.
                        BoostSpeedInteraction.cancelSpeedForPlayer(playerId);
                        // Reset speed immediately
                        MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
                        // If the MovementManager is missing, the boost is forgotten but the speed
                        // values stay as they are.
                        if (movementManager != null)
                        {
                            movementManager.resetDefaultsAndUpdate(entityRef, store);
                        }
                    }
                    
                    LOGGER.log(Level.INFO, "[CleanseMorph] === CLEANSE COMPLETE! ===");
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "[CleanseMorph] Error during cleanse: " + e.getMessage());
                    e.printStackTrace();
                }
            }, world);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[CleanseMorph] Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Called on the world's executor from the async block. Settings are edited in place first.
     * Only when the player has a connection are the defaults reset and a SetMovementStates packet
     * written, so without a connection just the in-memory edits remain.
     */
    private void disableFlight(Player player, Ref<EntityStore> entityRef, Store<EntityStore> store)
    {
        try
        {
            MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
            if (movementManager == null)
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] MovementManager is null");
                return;
            }
            
            MovementSettings settings = movementManager.getSettings();
            if (settings == null)
            {
                LOGGER.log(Level.WARNING, "[CleanseMorph] MovementSettings is null");
                return;
            }
            
            // Disable flight
            settings.canFly = false;
            settings.horizontalFlySpeed = 5.0f;
            settings.verticalFlySpeed = 5.0f;
            
            PacketHandler packetHandler = player.getPlayerConnection();
            if (packetHandler != null)
            {
                movementManager.resetDefaultsAndUpdate(entityRef, store);
                
                // The packet wraps a SavedMovementStates built with false and is written straight
                // to this player's connection.
                SavedMovementStates flightDisabledState = new SavedMovementStates(false);
                SetMovementStates movementStatesPacket = new SetMovementStates(flightDisabledState);
                packetHandler.write(movementStatesPacket);
                
                LOGGER.log(Level.INFO, "[CleanseMorph] Flight disabled and movement reset");
            }
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[CleanseMorph] Error disabling flight: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Instances come from the no-argument constructor, and no fields beyond those of
     * SimpleInstantInteraction are read.
     */
    public static final BuilderCodec<CleanseMorphInteraction> CODEC = BuilderCodec
            .builder(CleanseMorphInteraction.class,
                    CleanseMorphInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .build();
}
