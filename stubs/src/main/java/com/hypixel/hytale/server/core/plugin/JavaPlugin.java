// Stand-in for the game server's API: the base of a plugin, with its registries and logger.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.codec.builder.CodecMap;

public class JavaPlugin {

    private final PluginLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    public JavaPlugin(JavaPluginInit init) {
        this.logger = new PluginLogger(init.getName());
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    /** The host's entry: loads the plugin. */
    public final void start() {
        setup();
    }

    /** The host's entry: unloads the plugin. */
    public final void stop() {
        shutdown();
    }

    public PluginLogger getLogger() {
        return logger;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }

    public <T> CodecMap<T> getCodecRegistry(CodecMap<T> codec) {
        return codec;
    }

    public EntityStoreRegistry getEntityStoreRegistry() {
        return entityStoreRegistry;
    }

    public EventRegistry getEventRegistry() {
        return eventRegistry;
    }
}
