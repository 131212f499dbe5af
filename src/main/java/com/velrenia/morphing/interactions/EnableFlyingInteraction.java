/*
 * Grants a player flight for a fixed time and takes it away again with a timer. firstRun finds the
 * player and world from the interaction context. Through the world's executor it then turns on
 * canFly and the fly speeds in the player's MovementSettings, pushes them to the client, records a
 * FlightData entry and schedules a disable task. Two static maps keyed by player UUID hold the
 * FlightData and the pending ScheduledFuture; every instance and the static cancel, query and
 * refresh methods share them. The disable task runs on one scheduler thread, claims the FlightData
 * entry, then goes back through the world to reset movement defaults and send a packet that ends
 * flight mode.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Interaction that enables flying for 60 seconds
 */
public class EnableFlyingInteraction extends SimpleInstantInteraction {
    private static final Logger LOGGER = Logger.getLogger("EnableFlyingInteraction");
    
    // Duration in seconds
    private static final int FLIGHT_DURATION_SECONDS = 60;
    
    // Single-threaded daemon scheduler for flight timers
    private static final ScheduledExecutorService flightScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        // Daemon, so pending timers never keep the JVM alive. Every timer task in this class runs
        // on this single thread, so disable tasks fire one at a time.
        Thread t = new Thread(r, "FlightTimer-Scheduler");
        t.setDaemon(true);
        return t;
    });
    
    // Track active flight timers per player
    private static final Map<UUID, ScheduledFuture<?>> activeFlightTimers = new ConcurrentHashMap<>();
    
    // Store player and world references for each timer
    private static final Map<UUID, FlightData> activeFlightData = new ConcurrentHashMap<>();
    
    /**
     * Container for flight-related data
     */
    private static class FlightData {
        /**
         * Captured when flight is enabled or refreshed, so the disable task, which has no
         * interaction context, can still reach the player and the world that owns its entity.
         */
        final Player player;
        final World world;
        
        FlightData(Player player, World world) {
            this.player = player;
            this.world = world;
        }
    }
    
    /**
     * Adds no fields to the parent codec; decoded instances come from the no-argument constructor.
     */
    public static final BuilderCodec<EnableFlyingInteraction> CODEC = BuilderCodec.builder(
            EnableFlyingInteraction.class, EnableFlyingInteraction::new, SimpleInstantInteraction.CODEC
    ).build();

    public EnableFlyingInteraction() {
    }
    
    public EnableFlyingInteraction(String id) {
        super(id);
    }

    @Override
    public WaitForDataFrom getWaitForDataFrom() {
        // Returns Server, which matches an interaction whose work is done only in the server-side
        // firstRun while simulateFirstRun stays empty.
        return WaitForDataFrom.Server;
    }

    @Override
    protected void firstRun(InteractionType interactionType,
                            InteractionContext context,
                            CooldownHandler cooldownHandler) {
        // This try covers only the synchronous lookups below; anything thrown inside the async
        // task is caught by that task's own handler.
        try {
            LOGGER.log(Level.INFO, "[EnableFlying] === INTERACTION TRIGGERED! ===");
            
            Ref<EntityStore> entityRef = context.getEntity();
            // Each failed lookup logs a warning and returns early, so no setting is changed and no
            // timer is scheduled.
            if (entityRef == null || !entityRef.isValid()) {
                LOGGER.log(Level.WARNING, "[EnableFlying] Invalid entity reference");
                return;
            }
            
            Store<EntityStore> store = entityRef.getStore();
            if (store == null) {
                LOGGER.log(Level.WARNING, "[EnableFlying] Store is null");
                return;
            }
            
            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null) {
                LOGGER.log(Level.WARNING, "[EnableFlying] Player component is null");
                return;
            }
            
            // The world is used twice: as the Executor for the change below and as the world
            // stored in FlightData for the later disable.
            World world = store.getExternalData().getWorld();
            if (world == null) {
                LOGGER.log(Level.WARNING, "[EnableFlying] World is null");
                return;
            }
            
            // The UUID is the key for both static maps; it is read here on the calling thread and
            // captured by the task below.
            UUID playerId = player.getUuid();
            LOGGER.log(Level.INFO, "[EnableFlying] Player UUID: " + playerId);
            
            // Enable flying
            CompletableFuture.runAsync(() -> {
                // Runs with world passed as the Executor to runAsync; the returned future is not
                // kept, so failures show only through the catch inside.
                try {
                    MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
                    if (movementManager == null) {
                        LOGGER.log(Level.WARNING, "[EnableFlying] MovementManager is null!");
                        return;
                    }
                    
                    // The settings object is edited in place; the client sees the changes only
                    // after the update call below.
                    MovementSettings settings = movementManager.getSettings();
                    if (settings == null) {
                        LOGGER.log(Level.WARNING, "[EnableFlying] MovementSettings is null!");
                        return;
                    }
                    
                    // Set flight settings
                    settings.canFly = true;
                    // Fixed fly speeds; refreshFlight in RefreshDurationInteraction writes the
                    // same 12.0 and 8.0.
                    settings.horizontalFlySpeed = 12.0f;
                    settings.verticalFlySpeed = 8.0f;
                    
                    // Without a connection the server-side settings stay changed, but nothing is
                    // sent, no FlightData is stored and no timer is set, so hasActiveFlight stays
                    // false.
                    PacketHandler packetHandler = player.getPlayerConnection();
                    if (packetHandler != null) {
                        movementManager.update(packetHandler);
                        // A re-trigger overwrites the FlightData entry, and scheduleFlightDisable
                        // replaces the old timer, so the countdown restarts from the full 60
                        // seconds.
                        LOGGER.log(Level.INFO, "[EnableFlying] === FLIGHT ENABLED for " + FLIGHT_DURATION_SECONDS + "s! ===");
                        
                        // Store player and world references for the timer
                        activeFlightData.put(playerId, new FlightData(player, world));
                        
                        // Schedule disabling after timer
                        scheduleFlightDisable(playerId);
                    } else {
                        LOGGER.log(Level.WARNING, "[EnableFlying] PacketHandler is null!");
                    }
                } catch (Exception ex) {
                    // The exception is logged and swallowed, so the future completes normally
                    // either way.
                    LOGGER.log(Level.SEVERE, "[EnableFlying] Error in async: " + ex.getMessage());
                    ex.printStackTrace();
                }
            }, world);
            
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "[EnableFlying] Error: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    /**
     * Schedules disabling flight after timer duration
     */
    private void scheduleFlightDisable(UUID playerId) {
        // Cancel any existing timer first
        ScheduledFuture<?> existingTimer = activeFlightTimers.remove(playerId);
        // cancel(false) does not interrupt a task that is already running; it only stops one that
        // has not fired yet.
        if (existingTimer != null) {
            existingTimer.cancel(false);
            LOGGER.log(Level.INFO, "[EnableFlying] Cancelled existing timer for player");
        }
        
        LOGGER.log(Level.INFO, "[EnableFlying] Scheduling flight disable in " + FLIGHT_DURATION_SECONDS + " seconds");
        
        // Example: enabled at t=0 and triggered again at t=45, the first timer is cancelled and
        // the new one fires at t=105.
        ScheduledFuture<?> timer = flightScheduler.schedule(() -> {
            LOGGER.log(Level.INFO, "[EnableFlying] Timer fired for " + playerId + "! Disabling flight...");
            try {
                // Get flight data for this player
                FlightData flightData = activeFlightData.remove(playerId);
                // Removing the entry instead of reading it means whichever task or cancel call
                // reaches it first wins; a cancelled player has no entry, so the task stops here.
                if (flightData == null) {
                    LOGGER.log(Level.INFO, "[EnableFlying] No flight data found for " + playerId);
                    return;
                }
                
                Player player = flightData.player;
                World world = flightData.world;
                
                if (player == null || world == null) {
                    LOGGER.log(Level.WARNING, "[EnableFlying] Player or World is null");
                    return;
                }
                
                // Execute disable on world thread
                world.execute(() -> {
                    // The timer task runs on the scheduler thread, so entity and store access is
                    // handed to world.execute; the finally block below runs once this work is
                    // queued, not after it completes.
                    try {
                        LOGGER.log(Level.INFO, "[EnableFlying] Executing disable on world thread");
                        
                        // The stored Player can outlive its entity; an invalid reference means the
                        // entity is gone, and nothing is reset or sent.
                        Ref<EntityStore> ref = player.getReference();
                        if (ref == null || !ref.isValid()) {
                            LOGGER.log(Level.INFO, "[EnableFlying] Player reference invalid (disconnected?)");
                            return;
                        }
                        
                        Store<EntityStore> store = ref.getStore();
                        if (store == null) {
                            LOGGER.log(Level.WARNING, "[EnableFlying] Store is null");
                            return;
                        }
                        
                        // Reset flight settings
                        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
                        // Replaces the values set at enable time with the manager's defaults; if
                        // the manager is missing this step is skipped, but the packet below is
                        // still sent.
                        if (movementManager != null) {
                            // Restore default movement settings
                            movementManager.resetDefaultsAndUpdate(ref, store);
                            LOGGER.log(Level.INFO, "[EnableFlying] Flight permission disabled (canFly=false)");
                        }
                        
                        // Send SetMovementStates packet to stop flight
                        PacketHandler packetHandler = player.getPlayerConnection();
                        if (packetHandler != null) {
                            // Create movement states with flying=false to disable flight mode
                            SavedMovementStates savedStates = new SavedMovementStates(false);
                            SetMovementStates packet = new SetMovementStates(savedStates);
                            packetHandler.write(packet);
                            LOGGER.log(Level.INFO, "[EnableFlying] === FLIGHT DISABLED via SetMovementStates packet! ===");
                        } else {
                            LOGGER.log(Level.WARNING, "[EnableFlying] PacketHandler null, can't send packet");
                        }
                        
                    } catch (Exception ex) {
                        LOGGER.log(Level.WARNING, "[EnableFlying] Error on world thread: " + ex.getMessage());
                        ex.printStackTrace();
                    }
                });
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "[EnableFlying] Error disabling flight: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Clears the timer entry whatever the outcome, including after the early returns
                // above.
                activeFlightTimers.remove(playerId);
            }
        }, FLIGHT_DURATION_SECONDS, TimeUnit.SECONDS);
        
        // The put happens long before the 60-second task can reach its own removal in finally, so
        // the entry stays until the timer fires or is cancelled.
        activeFlightTimers.put(playerId, timer);
    }
    
    /**
     * Cancels any active flight timer for a player
     */
    public static void cancelFlightTimer(UUID playerId) {
        // Removing the data first means a timer that fires before its cancel takes effect finds no
        // entry and disables nothing; movement settings are not touched and no packet is sent.
        activeFlightData.remove(playerId);
        ScheduledFuture<?> timer = activeFlightTimers.remove(playerId);
        if (timer != null) {
            timer.cancel(false);
        }
    }
    
    /**
     * Cancels active flight tracking and timer for a player
     */
    public static void cancelFlightForPlayer(UUID playerId) {
        // Same steps as cancelFlightTimer plus logging; neither method resets canFly or notifies
        // the client.
        LOGGER.log(Level.INFO, "[EnableFlying] Cancelling flight for player: " + playerId);
        
        // Remove from active data first so a firing timer finds nothing to disable
        activeFlightData.remove(playerId);
        
        // Cancel the timer
        ScheduledFuture<?> timer = activeFlightTimers.remove(playerId);
        if (timer != null) {
            timer.cancel(false);
            LOGGER.log(Level.INFO, "[EnableFlying] Flight timer cancelled");
        }
    }
    
    /**
     * Checks if a player has active flight
     */
    public static boolean hasActiveFlight(UUID playerId) {
        // Reads the data map, not the timer map: true from a successful enable or refresh until a
        // timer task claims the entry or a cancel removes it.
        return activeFlightData.containsKey(playerId);
    }
    
    /**
     * Refresh/extend the flight duration for a player
     */
    public static void refreshFlightForPlayer(Player player, World world) {
        // Writes no movement settings; it only stores fresh tracking data and restarts the
        // 60-second countdown from now, creating an entry if the player had none.
        UUID playerId = player.getUuid();
        
        LOGGER.log(Level.INFO, "[EnableFlying] Refreshing flight for player: " + playerId);
        
        // Update stored data with current references
        activeFlightData.put(playerId, new FlightData(player, world));
        
        // Cancel existing timer
        ScheduledFuture<?> existingTimer = activeFlightTimers.remove(playerId);
        if (existingTimer != null) {
            existingTimer.cancel(false);
        }
        
        // Schedule new timer
        ScheduledFuture<?> timer = flightScheduler.schedule(() -> {
            LOGGER.log(Level.INFO, "[EnableFlying] Refresh timer fired! Disabling flight...");
            try {
                FlightData flightData = activeFlightData.remove(playerId);
                // A null entry means a cancel or another task already claimed it.
                if (flightData == null) return;
                
                // Execute disable on world thread
                world.execute(() -> {
                    try {
                        Ref<EntityStore> ref = player.getReference();
                        if (ref == null || !ref.isValid()) {
                            return;
                        }
                        
                        Store<EntityStore> store = ref.getStore();
                        if (store == null) {
                            return;
                        }
                        
                        // Reset flight permission
                        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
                        if (movementManager != null) {
                            movementManager.resetDefaultsAndUpdate(ref, store);
                        }
                        
                        // Tell the client to exit flight mode with SetMovementStates packet
                        PacketHandler packetHandler = player.getPlayerConnection();
                        if (packetHandler != null) {
                            SavedMovementStates savedStates = new SavedMovementStates(false);
                            SetMovementStates packet = new SetMovementStates(savedStates);
                            packetHandler.write(packet);
                            LOGGER.log(Level.INFO, "[EnableFlying] Flight disabled after refresh timer");
                        }
                    } catch (Exception ex) {
                        // Logged at warning level without a stack trace and not rethrown.
                        LOGGER.log(Level.WARNING, "[EnableFlying] Error: " + ex.getMessage());
                    }
                });
                
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "[EnableFlying] Error: " + e.getMessage());
            } finally {
                activeFlightTimers.remove(playerId);
            }
        }, FLIGHT_DURATION_SECONDS, TimeUnit.SECONDS);
        
        activeFlightTimers.put(playerId, timer);
        LOGGER.log(Level.INFO, "[EnableFlying] Flight timer scheduled for " + FLIGHT_DURATION_SECONDS + "s");
    }

    @Override
    protected void simulateFirstRun(InteractionType interactionType,
                                    InteractionContext context,
                                    CooldownHandler cooldownHandler) {
        // Client-side prediction - do nothing
    }

    @Override
    public boolean walk(Collector collector, InteractionContext context) {
        // Returns false without adding anything to the collector.
        return false;
    }

    @Override
    public boolean needsRemoteSync() {
        // Returns true, alongside the server-only work in firstRun.
        return true;
    }
}
