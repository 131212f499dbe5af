/*
 * Runs a server-side "return home" interaction for the triggering entity. On first run it resolves
 * the respawn position in the entity's current world and falls back to (0, 100, 0). It then queues
 * a departure effect, and after 700 ms adds a Teleport component and schedules an arrival effect
 * 500 ms later. Work on the entity store is handed to world.execute, while the delays run on one
 * static scheduler thread. Exceptions at each stage are caught and logged rather than propagated
 * to the caller.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Teleports player to spawn/respawn point with visual effects.
 */
public class TeleportHomeInteraction extends SimpleInstantInteraction {
    
    private static final Logger LOGGER = Logger.getLogger("TeleportHomeInteraction");
    /**
     * One thread shared by every instance and every trigger, so delayed tasks from several players
     * queue on it; each task only hands work to world.execute, which keeps its time on this thread
     * short.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    
    /**
     * Declares no fields of its own, so the configurable settings are exactly those of the
     * SimpleInstantInteraction codec it extends.
     */
    public static final BuilderCodec<TeleportHomeInteraction> CODEC = 
        BuilderCodec.builder(TeleportHomeInteraction.class, TeleportHomeInteraction::new, SimpleInstantInteraction.CODEC)
        .build();
    
    /**
     * Needed by the codec, which builds instances through TeleportHomeInteraction::new.
     */
    public TeleportHomeInteraction() {
    }
    
    public TeleportHomeInteraction(String id) {
        super(id);
    }
    
    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // All real work happens in firstRun on the server, and simulateFirstRun below does
        // nothing, so the data this interaction waits for comes from the server side.
        return WaitForDataFrom.Server;
    }
    
    @Override
    protected void firstRun(InteractionType interactionType, 
                           InteractionContext context, 
                           CooldownHandler cooldownHandler) {
        // Anything thrown before the delayed tasks are scheduled is logged here with a stack trace
        // instead of escaping the interaction.
        try {
            LOGGER.log(Level.INFO, "[TeleportHome] === INTERACTION TRIGGERED! ===");
            
            Ref<EntityStore> entityRef = context.getEntity();
            // A missing or invalid ref aborts before any effect or teleport, so nothing is
            // scheduled for a dead entity.
            if (entityRef == null || !entityRef.isValid()) {
                LOGGER.log(Level.WARNING, "[TeleportHome] Invalid entity reference");
                return;
            }
            
            Store<EntityStore> store = entityRef.getStore();
            if (store == null) {
                LOGGER.log(Level.WARNING, "[TeleportHome] Store is null");
                return;
            }
            
            // The world taken from the store's external data is captured by every later lambda,
            // and the respawn lookup and Teleport both target it.
            EntityStore entityStore = store.getExternalData();
            World world = entityStore.getWorld();
            
            if (world == null) {
                LOGGER.log(Level.SEVERE, "[TeleportHome] World is null - cannot teleport!");
                return;
            }
            
            LOGGER.log(Level.INFO, "[TeleportHome] World: " + world.getName());
            
            // Used as-is when there is no respawn transform or the lookup throws, so such a player
            // lands at x=0, y=100, z=0 of the current world.
            Vector3d spawnPos = new Vector3d(0, 100, 0); // fallback
            
            try {
                // The lookup is keyed by world name, so the respawn point is the one for the world
                // the entity is in now.
                Transform transform = Player.getRespawnPosition(entityRef, world.getName(), store);
                if (transform != null) {
                    spawnPos = transform.getPosition();
                    LOGGER.log(Level.INFO, "[TeleportHome] Using respawn position: " + spawnPos);
                } else {
                    LOGGER.log(Level.INFO, "[TeleportHome] No respawn, using default: " + spawnPos);
                }
            } catch (Exception e) {
                // A failed lookup is logged at INFO only and the fallback position stays in place;
                // the teleport still goes ahead.
                LOGGER.log(Level.INFO, "[TeleportHome] Error getting respawn, using default: " + e.getMessage());
            }
            
            CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
            // A missing command buffer stops the interaction before the departure effect is queued
            // or the teleport is scheduled.
            if (commandBuffer == null) {
                LOGGER.log(Level.SEVERE, "[TeleportHome] CommandBuffer is null!");
                return;
            }
            
            // Queued before the delay so the departure effect plays where the player stands before
            // the move.
            applyDepartureEffect(entityRef, store, world);
            
            // The lambdas capture a final copy of spawnPos, which is reassigned above. They keep the
            // original world and ref even if the player changes world during the delay.
            final Vector3d finalSpawnPos = spawnPos;
            
            // Timeline from the trigger at t=0: departure queued at once, teleport queued at about
            // 700 ms, arrival task starting at about 1200 ms.
            scheduler.schedule(() -> {
                try {
                    LOGGER.log(Level.INFO, "[TeleportHome] === EXECUTING DELAYED TELEPORT ===");
                    
                    // The store is changed inside world.execute rather than on the scheduler
                    // thread that runs this lambda.
                    world.execute(() -> {
                        try {
                            // Rotation is a zero vector, so the destination carries no facing
                            // taken from the respawn transform.
                            Teleport teleport = new Teleport(world, finalSpawnPos, new Vector3f(0, 0, 0));
                            // Adding the Teleport component to the captured ref is what requests
                            // the move. The ref is not checked again after the 700 ms wait, so any
                            // failure lands in the catch below.
                            store.addComponent(entityRef, Teleport.getComponentType(), teleport);
                            LOGGER.log(Level.INFO, "[TeleportHome] Teleport applied! Destination: " + finalSpawnPos);
                        } catch (Exception e) {
                            LOGGER.log(Level.SEVERE, "[TeleportHome] Error during teleport: " + e.getMessage());
                        }
                    });
                    
                    // The 500 ms delay is counted from when the teleport task is queued, not from
                    // when it finishes running on the world.
                    scheduler.schedule(() -> {
                        try {
                            applyArrivalEffect(entityRef, store, world);
                        } catch (Exception e) {
                            LOGGER.log(Level.WARNING, "[TeleportHome] Error applying arrival effect: " + e.getMessage());
                        }
                    }, 500, TimeUnit.MILLISECONDS);
                    
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[TeleportHome] Error in delayed teleport: " + e.getMessage());
                }
            }, 700, TimeUnit.MILLISECONDS);
            
            LOGGER.log(Level.INFO, "[TeleportHome] === DEPARTURE EFFECT APPLIED, TELEPORT SCHEDULED IN 700ms ===");
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[TeleportHome] Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Empty on purpose: no client-side prediction, so nothing happens until the server runs
     * firstRun.
     */
    @Override
    protected void simulateFirstRun(InteractionType interactionType, 
                                   InteractionContext context, 
                                   CooldownHandler cooldownHandler) {
    }
    
    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        // Returns false without passing anything to the collector.
        return false;
    }
    
    @Override
    public boolean needsRemoteSync() {
        // Reports that this interaction must be synced with the remote side.
        return true;
    }
    
    /**
     * Applies the departure effect at the player's current location
     */
    private void applyDepartureEffect(Ref<EntityStore> entityRef, Store<EntityStore> store, World world) {
        LOGGER.log(Level.INFO, "[TeleportHome] === APPLYING DEPARTURE EFFECT ===");
        
        try {
            // The ref is not re-validated here. A missing effect controller or asset only logs a
            // warning and returns, and the teleport still happens.
            world.execute(() -> {
                try {
                    EffectControllerComponent effectController = store.getComponent(
                            entityRef,
                            EffectControllerComponent.getComponentType()
                    );
                    
                    if (effectController == null) {
                        LOGGER.log(Level.WARNING, "[TeleportHome] EffectController is null for departure");
                        return;
                    }
                    
                    // Looked up by asset id each time, so renaming or removing the
                    // "Teleport_Departure" asset silently drops the effect apart from the log
                    // line.
                    var departureEffect = EntityEffect.getAssetMap().getAsset("Teleport_Departure");
                    
                    if (departureEffect != null) {
                        effectController.addEffect(entityRef, departureEffect, 1.0f, null, store);
                        LOGGER.log(Level.INFO, "[TeleportHome] Departure effect applied!");
                    } else {
                        LOGGER.log(Level.WARNING, "[TeleportHome] Teleport_Departure effect NOT FOUND!");
                    }
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "[TeleportHome] Error applying departure effect: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "[TeleportHome] Error scheduling departure effect: " + e.getMessage());
        }
    }
    
    /**
     * Applies the arrival effect (Teleport_Arrival) at the new location
     */
    private void applyArrivalEffect(Ref<EntityStore> entityRef, Store<EntityStore> store, World world) {
        LOGGER.log(Level.INFO, "[TeleportHome] === APPLYING ARRIVAL EFFECT ===");
        
        // Runs on the scheduler thread about 1200 ms after the trigger, so an entity removed
        // during the wait is skipped before any world task is queued.
        if (entityRef == null || !entityRef.isValid()) {
            LOGGER.log(Level.WARNING, "[TeleportHome] EntityRef is null or invalid!");
            return;
        }
        
        try {
            LOGGER.log(Level.INFO, "[TeleportHome] Scheduling on world thread...");
            
            world.execute(() -> {
                try {
                    LOGGER.log(Level.INFO, "[TeleportHome] Inside world.execute()");
                    
                    EffectControllerComponent effectController = store.getComponent(
                            entityRef,
                            EffectControllerComponent.getComponentType()
                    );
                    
                    if (effectController == null) {
                        LOGGER.log(Level.WARNING, "[TeleportHome] EffectController is null");
                        return;
                    }
                    
                    LOGGER.log(Level.INFO, "[TeleportHome] Got EffectController");
                    
                    LOGGER.log(Level.INFO, "[TeleportHome] Looking for Teleport_Arrival effect...");
                    
                    // Same id-based lookup as the departure effect; a missing asset returns early
                    // so that addEffect is never given null.
                    var arrivalEffect = EntityEffect.getAssetMap().getAsset("Teleport_Arrival");
                    
                    if (arrivalEffect == null) {
                        LOGGER.log(Level.WARNING, "[TeleportHome] Teleport_Arrival effect NOT FOUND! Check the JSON path.");
                        return;
                    }
                    
                    LOGGER.log(Level.INFO, "[TeleportHome] Found effect: " + arrivalEffect.getId());
                    
                    // addEffect reports success as a boolean, and a false result is only logged.
                    // Nothing is retried.
                    boolean success = effectController.addEffect(entityRef, arrivalEffect, 1.0f, null, store);
                    
                    if (success) {
                        LOGGER.log(Level.INFO, "[TeleportHome] SUCCESS! Applied arrival effect with particles!");
                    } else {
                        LOGGER.log(Level.WARNING, "[TeleportHome] FAILED to apply effect!");
                    }
                    
                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "[TeleportHome] Error in world.execute: " + e.getMessage());
                    e.printStackTrace();
                }
            });
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[TeleportHome] Error scheduling arrival effect: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
