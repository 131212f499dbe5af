// Stand-in for the game server's API: a teleport; added to a player, it moves the player there.
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.math.vector.Vector3f;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class Teleport {

    /**
     * Sets only the position and ignores the target world and rotation, unlike the game server,
     * which applies both.
     */
    private static final ComponentType<EntityStore, Teleport> TYPE = new ComponentType<>((ref, teleport) -> {
        ref.getStore().getComponent(ref, Player.getComponentType()).setPosition(teleport.position);
        System.out.println("[teleport] " + teleport.world.getName() + " " + teleport.position);
    });

    private final World world;
    private final Vector3d position;

    public Teleport(World world, Vector3d position, Vector3f rotation) {
        this.world = world;
        this.position = position;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }
}
