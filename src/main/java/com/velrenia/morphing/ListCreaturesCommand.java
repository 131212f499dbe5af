/*
 * Prints a fixed, colour-coded menu of `/morph` keys to the player who runs the `list`
 * sub-command, which `MorphCommand` attaches to itself. The messages are sent directly to the
 * player inside `executeAsync`. Senders that are not players get no output.
 */
package com.velrenia.morphing;

import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;

/**
 * Sub-command: /morph list
 * Shows all available creatures
 */
public class ListCreaturesCommand extends AbstractAsyncCommand {

    /**
     * `"list"` is the token typed after `/morph` to reach this sub-command, and the Adventure
     * permission group matches the one the parent command sets.
     */
    public ListCreaturesCommand() {
        super("list", "Shows all available creatures to morph into");
        this.setPermissionGroup(GameMode.Adventure);
    }

    @Override
    @NonNullDecl
    protected CompletableFuture<Void> executeAsync(CommandContext commandContext) {
        CommandSender sender = commandContext.sender();

        // Only a `Player` sender gets the menu; any other sender falls straight through to the
        // completed future with no output.
        if (sender instanceof Player player) {
            player.sendMessage(
                    Message.raw("=== NOT ENOUGH POTIONS - MORPHS ===").color(Color.MAGENTA).bold(true));

            // Custom creatures
            player.sendMessage(Message.raw("--- Custom Creatures ---").color(Color.GRAY));
            // Each line here must name a key present in MorphCommand's MORPHS map, or typing it
            // reports "Creature not found".
            player.sendMessage(Message.raw("/morph pigeon - Pigeon (can fly!)").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph trork - Enemy trork").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph wolf - Wild wolf").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph zombie - Undead zombie").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph skeleton - Skeleton warrior").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph goblin - Green goblin").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph bear - Grizzly bear").color(Color.CYAN));

            // Dragons (can fly!)
            player.sendMessage(Message.raw("--- Dragons (Flying!) ---").color(Color.GRAY));
            // Each dragon key maps in `MorphCommand` to an effect listed in its flying set, so
            // these three lines and the pigeon line are the morphs that also grant flight.
            player.sendMessage(Message.raw("/morph dragon_fire - Fire Dragon").color(Color.ORANGE));
            player.sendMessage(Message.raw("/morph dragon_frost - Frost Dragon").color(Color.CYAN));
            player.sendMessage(Message.raw("/morph dragon_void - Void Dragon").color(Color.MAGENTA));

            player.sendMessage(Message.raw("---").color(Color.GRAY));
            // `"normal"` maps to the `"none"` effect id, which makes `MorphCommand` clear all
            // effects, cancel the flight timer and reset movement settings instead of applying a
            // morph.
            player.sendMessage(Message.raw("/morph normal - Return to normal").color(Color.YELLOW));
        }

        // Every message is sent on the calling thread, so nothing is left pending and an
        // already-completed future is returned.
        return CompletableFuture.completedFuture(null);
    }
}
