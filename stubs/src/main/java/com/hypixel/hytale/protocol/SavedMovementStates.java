// Stand-in for the game server's API: the movement states sent to a client.
package com.hypixel.hytale.protocol;

public record SavedMovementStates(boolean flying) {
}
