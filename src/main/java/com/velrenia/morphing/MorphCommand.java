package com.velrenia.morphing;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Main command: /morph <creature>
 * Applies the specified morph effect to the player
 * Flying morphs (pigeon and dragons) can also fly for the duration of the effect!
 */
public class MorphCommand extends AbstractAsyncCommand {

  private static final Logger LOGGER = Logger.getLogger("MorphCommand");

  /**
   * Keys must be lowercase because the argument is lowercased before lookup. Values are effect
   * asset IDs, except for the "none" sentinel checked in executeAsync.
   */
  private static final Map<String, String> MORPHS = new HashMap<>();
  /**
   * Membership is by effect ID, not by command name, so a new flying morph needs its asset ID
   * added here as well as in MORPHS.
   */
  private static final Set<String> FLYING_EFFECTS = new HashSet<>();

  // Flight management - manual timers on a single shared daemon scheduler thread
  private static final ScheduledExecutorService flightScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "MorphFlight-Scheduler");
    t.setDaemon(true); // Won't prevent server shutdown
    return t;
  });
  /**
   * Keyed by player UUID, so each player has at most one pending flight-disable timer; scheduling
   * a new one replaces and cancels the old one.
   */
  private static final Map<UUID, ScheduledFuture<?>> activeFlightTimers = new ConcurrentHashMap<>();

  static {
    // Map morph names to effect IDs
    MORPHS.put("pigeon", "Potion_Morph_Pigeon");
    MORPHS.put("trork", "Potion_Morph_Trork");
    MORPHS.put("wolf", "Potion_Morph_Wolf");
    MORPHS.put("zombie", "Potion_Morph_Zombie");
    MORPHS.put("skeleton", "Potion_Morph_Skeleton");
    MORPHS.put("goblin", "Potion_Morph_Goblin");
    MORPHS.put("bear", "Potion_Morph_Bear");
    MORPHS.put("dragon_fire", "Potion_Morph_Dragon_Fire");
    MORPHS.put("dragon_frost", "Potion_Morph_Dragon_Frost");
    MORPHS.put("dragon_void", "Potion_Morph_Dragon_Void");
    // This value must stay in step with the equals("none") check in executeAsync. It is never
    // looked up as an asset.
    MORPHS.put("normal", "none"); // Special case to remove effects

    // Morphs that get flying enabled (pigeon and all dragons)
    FLYING_EFFECTS.add("Potion_Morph_Pigeon");
    FLYING_EFFECTS.add("Potion_Morph_Dragon_Fire");
    FLYING_EFFECTS.add("Potion_Morph_Dragon_Frost");
    FLYING_EFFECTS.add("Potion_Morph_Dragon_Void");
  }

  private final RequiredArg<String> creature;

  public MorphCommand() {
    super("morph", "Transform into different creatures!");
    this.setPermissionGroup(GameMode.Adventure);
    this.addAliases("tf", "transform", "potion");

    // Main argument: creature name
    creature = this.withRequiredArg("creature", "Name of the creature", ArgTypes.STRING);

    // Subcommand: /morph list
    this.addSubCommand(new ListCreaturesCommand());
  }

  @Override
  @NonNullDecl
  protected CompletableFuture<Void> executeAsync(CommandContext commandContext) {
    CommandSender sender = commandContext.sender();

    if (sender instanceof Player player) {
      Ref<EntityStore> ref = player.getReference();

      if (ref == null || !ref.isValid()) {
        return CompletableFuture.completedFuture(null);
      }

      Store<EntityStore> store = ref.getStore();
      World world = store.getExternalData().getWorld();

      // Lowercasing makes "Wolf" and "WOLF" match the "wolf" key.
      String creatureName = creature.get(commandContext).toLowerCase();

      // The body runs on the world's executor, so component reads and writes happen on the world
      // thread, not the command thread. The returned future below does not wait for it.
      return CompletableFuture.runAsync(() -> {
        if (!MORPHS.containsKey(creatureName)) {
          player.sendMessage(
              Message.raw("Creature not found! Use /morph list").color(Color.RED));
          return;
        }

        String effectId = MORPHS.get(creatureName);

        // Get effect controller
        EffectControllerComponent effectController = store.getComponent(
            ref,
            EffectControllerComponent.getComponentType());

        if (effectController == null) {
          player.sendMessage(
              Message.raw("Error: Could not get effect controller").color(Color.RED));
          return;
        }

        // Special case: "normal" removes all effects
        if (effectId.equals("none")) {
          // This clears every effect on the player, not only morph effects.
          effectController.clearEffects(ref, store);
          // Cancel any active flight timer
          cancelFlightTimer(player);
          // Disable flying when returning to normal
          disableFlight(player, ref, store);
          player.sendMessage(
              Message.raw("Returning to your normal form!").color(Color.GREEN).bold(true));
          return;
        }

        // Get the actual effect asset
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);

        if (effect == null) {
          player.sendMessage(
              Message.raw("Error: Effect not found: " + effectId).color(Color.RED));
          return;
        }

        // Apply the effect for 60 seconds (morph duration)
        boolean success = effectController.addEffect(
            ref,
            effect,
            60.0f,
            null,
            store);

        // Flight is enabled only when the effect was actually added; otherwise movement settings
        // are left as they were.
        if (success) {
          // If this is a flying morph (pigeon, dragon), enable flight!
          if (FLYING_EFFECTS.contains(effectId)) {
            // Enable flying for the duration (60 seconds)
            enableFlight(player, ref, store);
            // Schedule flight removal when effect expires
            scheduleFlightDisable(player, ref, store, 60);
            player.sendMessage(
                Message.raw("Morphing into: " + creatureName.toUpperCase() + " (Flight enabled! Double-tap jump to fly)")
                    .color(Color.MAGENTA).bold(true));
          } else {
            player.sendMessage(
                Message.raw("Morphing into: " + creatureName.toUpperCase()).color(Color.MAGENTA).bold(true));
          }
        } else {
          player.sendMessage(Message.raw("Error applying transformation").color(Color.RED));
        }
      }, world);
    }

    return CompletableFuture.completedFuture(null);
  }

  // Expose the morphs map for use by other classes
  public static Map<String, String> getMorphs() {
    return MORPHS;
  }

  // Expose the flying effects set for reference
  public static Set<String> getFlyingEffects() {
    return FLYING_EFFECTS;
  }

  // ========== Flight Management Methods ==========

  /**
   * Enable flight for the player (called when flying morph is applied)
   */
  private void enableFlight(Player player, Ref<EntityStore> ref, Store<EntityStore> store) {
    MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
    if (movementManager != null) {
      MovementSettings settings = movementManager.getSettings();
      if (settings != null) {
        // Enable flying with boosted speeds
        settings.canFly = true;
        // These speeds are written into the player's own settings object and stay until
        // disableFlight resets the defaults.
        settings.horizontalFlySpeed = 12.0F;
        settings.verticalFlySpeed = 8.0F;

        // Apply settings to player
        PacketHandler packetHandler = player.getPlayerConnection();
        if (packetHandler != null) {
          // The client is only sent the change when a connection exists; without one, the
          // server-side settings change but the client is not told.
          movementManager.update(packetHandler);
        }
      }
    }
  }

  /**
   * Disable flying when morph expires
   * Note: This uses resetDefaultsAndUpdate which resets ALL movement settings to defaults.
   */
  private void disableFlight(Player player, Ref<EntityStore> ref, Store<EntityStore> store) {
    MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
    if (movementManager != null) {
      // Reset to default movement settings (removes flight capability)
      movementManager.resetDefaultsAndUpdate(ref, store);
    }
  }

  /**
   * Schedule flight removal after the effect duration expires
   * Uses the single shared scheduler
   */
  private void scheduleFlightDisable(Player player, Ref<EntityStore> ref, Store<EntityStore> store, int durationSeconds) {
    UUID playerId = player.getUuid();
    World world = store.getExternalData().getWorld();

    // Cancel any existing timer for this player
    cancelFlightTimer(player);

    // Schedule the flight disable task on the shared scheduler
    ScheduledFuture<?> timer = flightScheduler.schedule(() -> world.execute(() -> {
      // The timer fires on the scheduler thread and hands this work to the world thread.
      try {
        // Only disable flight if the entity reference is still valid
        if (ref.isValid()) {
          // Disable flight
          disableFlight(player, ref, store);
          player.sendMessage(Message.raw("Flight effect has worn off!").color(Color.YELLOW));
        }
      } catch (Exception e) {
        LOGGER.log(Level.SEVERE, "[Morph] Error disabling flight: " + e.getMessage());
      } finally {
        // Clean up timer reference
        activeFlightTimers.remove(playerId);
      }
    }), durationSeconds, TimeUnit.SECONDS);

    activeFlightTimers.put(playerId, timer);
  }

  /**
   * Cancel any active flight timer for a player
   */
  private void cancelFlightTimer(Player player) {
    UUID playerId = player.getUuid();
    ScheduledFuture<?> timer = activeFlightTimers.remove(playerId);
    if (timer != null) {
      // A task already running finishes; only tasks that have not started are prevented.
      timer.cancel(false); // Don't interrupt if currently running
    }
  }

  /**
   * Clean up flight timer when player disconnects
   */
  public static void onPlayerDisconnect(UUID playerId) {
    // This only drops the timer; flight settings are not reset here.
    ScheduledFuture<?> timer = activeFlightTimers.remove(playerId);
    if (timer != null) {
      timer.cancel(false);
    }
  }
}
