// Stand-in for the game server's API: a stack of items held or stored.
package com.hypixel.hytale.server.core.inventory;

public class ItemStack {
}
