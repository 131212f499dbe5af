// Stand-in for the game server's API: a connected player; prints and keeps each chat message it is sent.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class Player implements CommandSender {

    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>();

    public final List<String> messages = new CopyOnWriteArrayList<>();

    private final UUID uuid;
    private final World world;
    private final Ref<EntityStore> reference;
    private final PacketHandler playerConnection;
    private volatile Vector3d position;

    public Player(UUID uuid, World world, Ref<EntityStore> reference, PacketHandler playerConnection, Vector3d position) {
        this.uuid = uuid;
        this.world = world;
        this.reference = reference;
        this.playerConnection = playerConnection;
        this.position = position;
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    /** The respawn point of the player's world when it is the named one, else null. */
    public static Transform getRespawnPosition(Ref<EntityStore> ref, String worldName, Store<EntityStore> store) {
        World world = store.getComponent(ref, TYPE).getWorld();
        return world.getName().equals(worldName) ? world.getRespawnPoint() : null;
    }

    public UUID getUuid() {
        return uuid;
    }

    public World getWorld() {
        return world;
    }

    public Ref<EntityStore> getReference() {
        return reference;
    }

    public PacketHandler getPlayerConnection() {
        return playerConnection;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position = position;
    }

    /**
     * Only adds the text to messages and prints it, writing nothing to playerConnection, unlike
     * the game server, which delivers the message to the player's client.
     */
    @Override
    public void sendMessage(Message message) {
        messages.add(message.text());
        System.out.println("[chat] " + message.text());
    }
}
