// Stand-in for the game server's API: what the host hands a plugin it loads.
package com.hypixel.hytale.server.core.plugin;

public class JavaPluginInit {

    private final String name;

    public JavaPluginInit(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
