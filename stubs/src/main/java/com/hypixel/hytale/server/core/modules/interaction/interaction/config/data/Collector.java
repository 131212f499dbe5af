// Stand-in for the game server's API: what walking an interaction's children collects into.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.data;

public interface Collector {
}
