/*
 * Listens for `UseBlockEvent.Pre` on any entity and turns a secondary use of the homeward potion
 * into a teleport to the player's respawn point. Filtering runs in stages: interaction type, then
 * held item, then item id, then a valid entity carrying a `Player` component, then a per-player
 * cooldown. Only then is a `Teleport` component queued through the command buffer. The cooldown is
 * a concurrent UUID set owned by this system instance; the handler adds the player, and a
 * short-lived background thread removes them three seconds later. Logging goes through
 * `Main.getInstance()`, so the plugin must already be constructed.
 */
package com.velrenia.morphing;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.awt.Color;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Event-driven system for teleport potions.
 * Triggered on a secondary interaction while holding a Potion of Homeward.
 * This system only handles the teleport home functionality.
 */
public class UseItemEventSystem extends EntityEventSystem<EntityStore, UseBlockEvent.Pre> {

  // Teleport item IDs to match
  private static final Set<String> TELEPORT_HOME_ITEMS = Set.of("Potion_Teleport_Home");

  // Cooldown tracker
  private final Set<UUID> recentlyUsed = ConcurrentHashMap.newKeySet();

  /**
   * The event class passed to the base class decides which events are routed to `handle`.
   */
  public UseItemEventSystem() {
    super(UseBlockEvent.Pre.class);
  }

  @Override
  public void handle(
      int index,
      @NonNullDecl ArchetypeChunk<EntityStore> archetypeChunk,
      @NonNullDecl Store<EntityStore> store,
      @NonNullDecl CommandBuffer<EntityStore> commandBuffer,
      @NonNullDecl UseBlockEvent.Pre event) {

    // Any exception thrown anywhere in the handler is caught at the end and discarded, so nothing
    // propagates back to the event dispatch.
    try {
      // First check if we have basic context
      InteractionContext context = event.getContext();
      if (context == null)
        return;

      // This line logs every event of this type before any filtering, including primary and other
      // non-secondary interactions.
      Main.getInstance().getLogger().at(Level.INFO)
          .log("[UseItemEvent] Event triggered! Type: " + event.getInteractionType());

      // Only trigger on secondary interaction (right-click)
      if (event.getInteractionType() != InteractionType.Secondary) {
        return;
      }

      // Get held item
      ItemStack heldItem = context.getHeldItem();
      if (heldItem == null) {
        Main.getInstance().getLogger().at(Level.INFO).log("[UseItemEvent] No held item");
        return;
      }

      Item itemType = context.getOriginalItemType();
      if (itemType == null) {
        Main.getInstance().getLogger().at(Level.INFO).log("[UseItemEvent] No item type");
        return;
      }

      String itemId = itemType.getId();
      if (itemId == null) {
        Main.getInstance().getLogger().at(Level.INFO).log("[UseItemEvent] No item ID");
        return;
      }

      Main.getInstance().getLogger().at(Level.INFO).log("[UseItemEvent] Item used: " + itemId);

      // Check if it's the teleport home potion
      boolean isTeleportItem = false;
      // Matching uses `contains`, so any item id that includes `"Potion_Teleport_Home"` with text
      // before or after it also counts as a teleport item.
      for (String teleportItemId : TELEPORT_HOME_ITEMS) {
        if (itemId.contains(teleportItemId)) {
          isTeleportItem = true;
          Main.getInstance().getLogger().at(Level.INFO).log("[UseItemEvent] MATCH! Teleport item detected!");
          break;
        }
      }

      if (!isTeleportItem) {
        return; // Not a teleport item
      }

      // Get player
      Ref<EntityStore> ref = context.getEntity();
      if (ref == null || !ref.isValid())
        return;

      // The interacting entity must have a `Player` component; any other entity using the item
      // returns here without effect.
      Player player = store.getComponent(ref, Player.getComponentType());
      if (player == null)
        return;

      UUID playerId = player.getUuid();

      // Check cooldown
      if (recentlyUsed.contains(playerId)) {
        return;
      }

      // The player is marked before the world lookup and the teleport; only the thread started
      // further down removes the mark.
      recentlyUsed.add(playerId);

      World world = player.getWorld();
      if (world == null)
        return;

      // Get spawn position
      Vector3d spawnPos = new Vector3d(0, 100, 0);
      // The respawn position is looked up by world name; a null result or any exception leaves the
      // default of x 0, y 100, z 0.
      try {
        Transform respawnPos = Player.getRespawnPosition(ref, world.getName(), store);
        if (respawnPos != null) {
          spawnPos = respawnPos.getPosition();
        }
      } catch (Exception ignored) {
      }

      // Teleport
      Teleport teleport = new Teleport(world, spawnPos, new Vector3f(0, 0, 0));
      // The teleport is added through the command buffer, so it takes effect when the buffer is
      // applied, not immediately in this handler.
      commandBuffer.addComponent(ref, Teleport.getComponentType(), teleport);

      player.sendMessage(Message.raw("Teleporting home...").color(Color.MAGENTA));

      Main.getInstance().getLogger().at(Level.INFO)
          .log("[UseItemEvent] Player " + playerId + " used Potion of Homeward - teleporting!");

      // Clear cooldown after 3 seconds
      new Thread(() -> {
        try {
          // A new thread is started for each use and sleeps 3000 ms before removing the UUID; if
          // it is interrupted, the removal is skipped.
          Thread.sleep(3000);
          recentlyUsed.remove(playerId);
        } catch (InterruptedException ignored) {
        }
      }).start();

    } catch (Exception e) {
      // Silently handle - this system should not crash the server
    }
  }

  @Override
  public Query<EntityStore> getQuery() {
    // `Query.any()` matches every entity, so all of the filtering happens inside `handle`.
    return Query.any();
  }
}
