// Stand-in for the game server's API: a plugin's logger, handing on to java.util.logging.
package com.hypixel.hytale.server.core.plugin;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PluginLogger {

    private final Logger logger;

    public PluginLogger(String name) {
        this.logger = Logger.getLogger(name);
    }

    public Api at(Level level) {
        return message -> logger.log(level, message);
    }

    public interface Api {
        void log(String message);
    }
}
