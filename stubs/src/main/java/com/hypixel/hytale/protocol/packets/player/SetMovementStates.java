// Stand-in for the game server's API: the packet that sets a client's movement states.
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.SavedMovementStates;

public record SetMovementStates(SavedMovementStates movementStates) {
}
