/*
 * Raises a player's movement speed for a fixed time and then restores the defaults. firstRun
 * resolves the player, world and MovementManager from the interaction context. On the world's
 * executor it then overwrites the movement settings, pushes them to the client, records a
 * SpeedData entry and arms a reset timer. Two static maps keyed by player UUID are shared by every
 * instance: one holds the player and world the reset needs, the other holds the pending timer, so
 * a new boost replaces the earlier timer instead of stacking. Timers run on one daemon thread and
 * hand the actual reset to World.execute.
 */
package com.velrenia.morphing.interactions;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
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

public class BoostSpeedInteraction extends SimpleInstantInteraction
{
    private static final Logger LOGGER = Logger.getLogger("BoostSpeedInteraction");

    /**
     * Length of a boost in seconds, used by both reset paths. For example, a boost at t=0 resets
     * at t=60, but a second boost or a refresh at t=40 restarts the countdown and moves the reset
     * to t=100.
     */
    private static final int SPEED_DURATION_SECONDS = 60;

    /**
     * One shared thread runs every reset timer in turn, and as a daemon it does not keep the JVM
     * alive. Its tasks only touch the two maps and queue work with world.execute, so entity
     * components are read only inside the queued work.
     */
    private static final ScheduledExecutorService speedScheduler =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "SpeedBoost-Scheduler");
                t.setDaemon(true);
                return t;
            });

    /**
     * Pending reset timer per player. Both scheduling paths remove and cancel the old entry before
     * storing the new one, and a firing timer removes the entry under its key in its finally
     * block.
     */
    private static final Map<UUID, ScheduledFuture<?>> activeSpeedTimers = new ConcurrentHashMap<>();
    /**
     * Player and world that each pending reset acts on. A present key is what hasActiveSpeedBoost
     * reports as an active boost, and a timer that finds no entry skips the reset.
     */
    private static final Map<UUID, SpeedData> activeSpeedData = new ConcurrentHashMap<>();

    /**
     * Captures the Player and World at boost time. The timer runs later on another thread, so it
     * needs these to reach the entity and to queue the reset on that world without an interaction
     * context.
     */
    private static class SpeedData
    {
        final Player player;
        final World world;

        SpeedData(Player player, World world)
        {
            this.player = player;
            this.world = world;
        }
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
            LOGGER.log(Level.INFO, "[BoostSpeed] === INTERACTION TRIGGERED! ===");

            // Each lookup below logs a warning and returns early when it fails, so a trigger with
            // no valid player entity changes nothing and arms no timer.
            Ref<EntityStore> entityRef = context.getEntity();

            if (entityRef == null || !entityRef.isValid())
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] Invalid entity reference");
                return;
            }

            Store<EntityStore> store = entityRef.getStore();
            if (store == null)
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] Store is null");
                return;
            }

            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null)
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] Player component is null");
                return;
            }

            World world = store.getExternalData().getWorld();
            if (world == null)
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] World is null");
                return;
            }

            final UUID playerId = player.getUuid();

            // Ejecutar en el hilo del mundo
            CompletableFuture.runAsync(() -> {
                // Because world is passed as the executor, this block runs on the world's executor
                // after firstRun has returned. Its exceptions are logged by this inner catch, not
                // by the outer one.
                try
                {
                    MovementManager movementManager = store.getComponent(entityRef, MovementManager.getComponentType());
                    if (movementManager != null)
                    {
                        MovementSettings settings = movementManager.getSettings();
                        if (settings != null)
                        {
                            // Configurar velocidad mejorada
                            settings.baseSpeed = 7.5f;
                            // The settings object is changed in place. These four values replace
                            // whatever was there, so a second boost writes the same numbers again
                            // instead of multiplying them.
                            settings.maxSpeedMultiplier = 1.5f;
                            settings.forwardRunSpeedMultiplier = 1.3f;
                            settings.forwardSprintSpeedMultiplier = 1.5f;

                            // Without a connection, update is not called, no SpeedData is stored
                            // and no reset is scheduled; the new values stay only on the
                            // server-side settings object.
                            PacketHandler packetHandler = player.getPlayerConnection();
                            if (packetHandler != null)
                            {
                                movementManager.update(packetHandler);
                                LOGGER.log(Level.INFO, "[BoostSpeed] === SPEED BOOSTED for " + SPEED_DURATION_SECONDS + "s! ===");

                                // The entry is stored before the timer is armed so that the timer,
                                // firing 60 seconds later, can find the player and world to reset.
                                activeSpeedData.put(playerId, new SpeedData(player, world));
                                scheduleSpeedReset(playerId);
                            }
                        }
                    }
                    else
                    {
                        LOGGER.log(Level.WARNING, "[BoostSpeed] MovementManager is null");
                    }
                }
                catch (Exception e)
                {
                    LOGGER.log(Level.SEVERE, "[BoostSpeed] Error in async: " + e.getMessage());
                    e.printStackTrace();
                }
            }, world);
        }
        catch (Exception e)
        {
            LOGGER.log(Level.SEVERE, "[BoostSpeed] Error: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Called on the world's executor after each successful boost. Removing and cancelling any
     * pending timer first lets the newest boost set the reset time, and cancel(false) does not
     * interrupt a reset that is already running.
     */
    private void scheduleSpeedReset(UUID playerId)
    {
        ScheduledFuture<?> existingTimer = activeSpeedTimers.remove(playerId);
        if (existingTimer != null)
        {
            existingTimer.cancel(false);
            LOGGER.log(Level.INFO, "[BoostSpeed] Cancelled existing timer");
        }

        LOGGER.log(Level.INFO, "[BoostSpeed] Scheduling speed reset in " + SPEED_DURATION_SECONDS + " seconds");

        ScheduledFuture<?> timer = speedScheduler.schedule(() -> {
            LOGGER.log(Level.INFO, "[BoostSpeed] Timer fired! Resetting speed...");
            
            try
            {
                // Removing the entry claims the reset. It is null when cancelSpeedForPlayer has
                // already taken it, and the timer then ends without touching movement.
                SpeedData speedData = activeSpeedData.remove(playerId);
                if (speedData == null)
                {
                    LOGGER.log(Level.INFO, "[BoostSpeed] No speed data found");
                    return;
                }

                Player player = speedData.player;
                World world = speedData.world;

                if (player == null || world == null)
                {
                    return;
                }

                // Usar world.execute para ejecutar en el thread correcto
                world.execute(() -> {
                    try
                    {
                        // The stored Player may have left the world by now, so its reference is
                        // fetched again and checked before any component is read.
                        Ref<EntityStore> ref = player.getReference();
                        if (ref == null || !ref.isValid())
                        {
                            return;
                        }

                        Store<EntityStore> store = ref.getStore();
                        if (store == null)
                        {
                            return;
                        }

                        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
                        if (movementManager != null)
                        {
                            // Restablecer los valores por defecto del movimiento
                            movementManager.resetDefaultsAndUpdate(ref, store);
                            LOGGER.log(Level.INFO, "[BoostSpeed] === SPEED RESET TO NORMAL! ===");
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.WARNING, "[BoostSpeed] Error resetting: " + e.getMessage());
                    }
                });
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] Error: " + e.getMessage());
            }
            finally
            {
                // The finally block also runs on the early returns above, so a fired timer drops
                // the entry under this player's key in every case.
                activeSpeedTimers.remove(playerId);
            }
        }, SPEED_DURATION_SECONDS, TimeUnit.SECONDS);

        activeSpeedTimers.put(playerId, timer);
    }

    /**
     * Forgets the boost and cancels its pending timer but leaves the movement settings raised. A
     * caller that wants normal speed at once must reset the MovementManager itself, as
     * CleanseMorphInteraction does.
     */
    public static void cancelSpeedForPlayer(UUID playerId)
    {
        LOGGER.log(Level.INFO, "[BoostSpeed] Cancelling speed for: " + playerId);
        
        // The data is removed before the timer is cancelled, so a timer that has already started
        // finds no entry and skips its reset.
        activeSpeedData.remove(playerId);

        ScheduledFuture<?> timer = activeSpeedTimers.remove(playerId);
        if (timer != null)
        {
            timer.cancel(false);
        }
    }

    /**
     * True from a successful boost or refresh until a timer takes the entry or the boost is
     * cancelled.
     */
    public static boolean hasActiveSpeedBoost(UUID playerId)
    {
        return activeSpeedData.containsKey(playerId);
    }

    /**
     * Restarts the 60-second countdown without changing any movement values, and stores the given
     * player and world for the reset. Its timer repeats the reset steps of scheduleSpeedReset but
     * uses the world passed in here.
     */
    public static void refreshSpeedForPlayer(Player player, World world)
    {
        UUID playerId = player.getUuid();
        LOGGER.log(Level.INFO, "[BoostSpeed] Refreshing speed for player: " + playerId);

        activeSpeedData.put(playerId, new SpeedData(player, world));

        ScheduledFuture<?> existingTimer = activeSpeedTimers.remove(playerId);
        if (existingTimer != null)
        {
            existingTimer.cancel(false);
        }

        ScheduledFuture<?> timer = speedScheduler.schedule(() -> {
            LOGGER.log(Level.INFO, "[BoostSpeed] Refresh timer fired! Resetting speed...");
            
            try
            {
                // A missing entry means the boost was cancelled, so the timer leaves movement as
                // it is.
                SpeedData speedData = activeSpeedData.remove(playerId);
                if (speedData == null)
                    return;

                world.execute(() -> {
                    try
                    {
                        Ref<EntityStore> ref = player.getReference();
                        if (ref == null || !ref.isValid())
                            return;

                        Store<EntityStore> store = ref.getStore();
                        if (store == null)
                            return;

                        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
                        if (movementManager != null)
                        {
                            movementManager.resetDefaultsAndUpdate(ref, store);
                            LOGGER.log(Level.INFO, "[BoostSpeed] Speed reset after refresh timer");
                        }
                    }
                    catch (Exception e)
                    {
                        LOGGER.log(Level.WARNING, "[BoostSpeed] Error: " + e.getMessage());
                    }
                });
            }
            catch (Exception e)
            {
                LOGGER.log(Level.WARNING, "[BoostSpeed] Error: " + e.getMessage());
            }
            finally
            {
                activeSpeedTimers.remove(playerId);
            }
        }, SPEED_DURATION_SECONDS, TimeUnit.SECONDS);

        activeSpeedTimers.put(playerId, timer);
        LOGGER.log(Level.INFO, "[BoostSpeed] Speed timer scheduled for " + SPEED_DURATION_SECONDS + "s");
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

    /**
     * Builds instances with the no-argument constructor and reads only the
     * SimpleInstantInteraction fields. The duration and the speed values are constants, not codec
     * data.
     */
    public static final BuilderCodec<BoostSpeedInteraction> CODEC = BuilderCodec
            .builder(BoostSpeedInteraction.class,
                    BoostSpeedInteraction::new,
                    SimpleInstantInteraction.CODEC)
            .build();
}
