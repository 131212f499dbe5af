// Stand-in for the game server's API: an item type.
package com.hypixel.hytale.server.core.asset.type.item.config;

public class Item {

    private final String id;

    public Item(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
