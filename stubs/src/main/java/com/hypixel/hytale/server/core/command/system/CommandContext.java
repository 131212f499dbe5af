// Stand-in for the game server's API: one run of a command, with its sender and parsed arguments.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.Map;

public class CommandContext {

    private final CommandSender sender;
    private final Map<RequiredArg<?>, Object> arguments;

    public CommandContext(CommandSender sender, Map<RequiredArg<?>, Object> arguments) {
        this.sender = sender;
        this.arguments = arguments;
    }

    public CommandSender sender() {
        return sender;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> argument) {
        return (T) arguments.get(argument);
    }
}
