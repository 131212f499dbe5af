// Stand-in for the game server's API: the game modes.
package com.hypixel.hytale.protocol;

public enum GameMode {
    Adventure
}
