// Stand-in for the game server's API: keeps a player's movement settings and puts the defaults back on reset.
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class MovementManager {

    private static final ComponentType<EntityStore, MovementManager> TYPE = new ComponentType<>();

    private volatile MovementSettings settings = new MovementSettings();

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /** Sends the settings to the client. */
    public void update(PacketHandler packetHandler) {
        packetHandler.write(settings);
    }

    public void resetDefaultsAndUpdate(Ref<EntityStore> ref, Store<EntityStore> store) {
        settings = new MovementSettings();
        update(store.getComponent(ref, Player.getComponentType()).getPlayerConnection());
    }
}
