// Stand-in for the game server's API: an argument a command cannot run without.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {

    private final String name;
    private final Function<String, T> type;

    public RequiredArg(String name, String description, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public T parse(String word) {
        return type.apply(word);
    }

    public T get(CommandContext context) {
        return context.get(this);
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
