// Stand-in for the game server's API: an interaction's cooldowns.
package com.hypixel.hytale.server.core.modules.interaction.interaction;

public class CooldownHandler {
}
