// Stand-in for the game server's API: which use of an item fired an interaction.
package com.hypixel.hytale.protocol;

public enum InteractionType {
    Primary,
    Secondary
}
