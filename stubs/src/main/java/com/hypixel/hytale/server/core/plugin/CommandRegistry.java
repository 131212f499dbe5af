// Stand-in for the game server's API: the chat commands a plugin registered, by name and alias.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandRegistry {

    private final Map<String, AbstractAsyncCommand> commands = new ConcurrentHashMap<>();

    public void registerCommand(AbstractAsyncCommand command) {
        commands.put(command.getName(), command);
        command.getAliases().forEach(alias -> commands.put(alias, command));
    }

    public AbstractAsyncCommand getCommand(String nameOrAlias) {
        return commands.get(nameOrAlias);
    }
}
