// Stand-in for the game server's API: a player leaving the server.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.entity.entities.Player;

public class PlayerDisconnectEvent {

    private final Player player;

    public PlayerDisconnectEvent(Player player) {
        this.player = player;
    }

    public Player getPlayerRef() {
        return player;
    }
}
