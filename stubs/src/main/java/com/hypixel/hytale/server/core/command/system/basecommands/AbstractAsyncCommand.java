// Stand-in for the game server's API: a chat command with aliases, required arguments and subcommands.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

public abstract class AbstractAsyncCommand {

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    private final Map<String, AbstractAsyncCommand> subCommands = new HashMap<>();

    protected AbstractAsyncCommand(String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** No game rules here: every player may run every command. */
    public void setPermissionGroup(GameMode permissionGroup) {
    }

    public void addAliases(String... aliases) {
        this.aliases.addAll(List.of(aliases));
    }

    public <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> argument = new RequiredArg<>(name, description, type);
        requiredArgs.add(argument);
        return argument;
    }

    public void addSubCommand(AbstractAsyncCommand command) {
        subCommands.put(command.name, command);
    }

    protected abstract CompletableFuture<Void> executeAsync(CommandContext commandContext);

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /** Runs the words typed after the command's name: a subcommand by its name, else this command with its arguments. */
    public CompletableFuture<Void> dispatch(CommandSender sender, List<String> words) {
        AbstractAsyncCommand subCommand = words.isEmpty() ? null : subCommands.get(words.get(0));
        if (subCommand != null) {
            return subCommand.dispatch(sender, words.subList(1, words.size()));
        }
        if (words.size() < requiredArgs.size()) {
            StringBuilder usage = new StringBuilder("Usage: /" + name);
            requiredArgs.forEach(argument -> usage.append(' ').append(argument));
            sender.sendMessage(Message.raw(usage + " - " + description));
            return CompletableFuture.completedFuture(null);
        }
        Map<RequiredArg<?>, Object> values = new HashMap<>();
        for (int i = 0; i < requiredArgs.size(); i++) {
            values.put(requiredArgs.get(i), requiredArgs.get(i).parse(words.get(i)));
        }
        return executeAsync(new CommandContext(sender, values));
    }
}
