// Stand-in for the game server's host: loads the plugin from its manifest and drives it from typed lines.
package com.velrenia.standin;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.event.events.ecs.UseBlockEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostRun {

    public final World world;
    public final Store<EntityStore> store;
    public final Ref<EntityStore> ref;
    public final PacketHandler connection = new PacketHandler();
    public final Player player;
    public JavaPlugin plugin;

    /** One world with the given respawn point (null for none), holding one connected player. */
    public HostRun(Transform respawnPoint) {
        world = new World("default", respawnPoint);
        store = new Store<>(new EntityStore(world));
        ref = new Ref<>(store);
        player = new Player(UUID.randomUUID(), world, ref, connection, new Vector3d(30, 64, 30));
        store.addComponent(ref, Player.getComponentType(), player);
        store.addComponent(ref, EffectControllerComponent.getComponentType(), new EffectControllerComponent());
        store.addComponent(ref, MovementManager.getComponentType(), new MovementManager());
    }

    /** Reads manifest.json, constructs the class its "Main" names with a JavaPluginInit, and sets it up. */
    public void load() throws Exception {
        String manifest;
        try (InputStream in = HostRun.class.getResourceAsStream("/manifest.json")) {
            manifest = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        plugin = (JavaPlugin) Class.forName(field(manifest, "Main")).getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(field(manifest, "Name")));
        plugin.start();
    }

    private static String field(String manifest, String key) {
        Matcher value = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(manifest);
        if (!value.find()) {
            throw new IllegalStateException("manifest.json names no " + key);
        }
        return value.group(1);
    }

    /** Runs one typed line, then waits until the world has done what the line queued on it. */
    public void handle(String line) throws Exception {
        System.out.println("> " + line);
        List<String> words = List.of(line.trim().split("\\s+"));
        if (line.startsWith("/")) {
            AbstractAsyncCommand command = plugin.getCommandRegistry().getCommand(words.get(0).substring(1).toLowerCase());
            if (command == null) {
                player.sendMessage(Message.raw("Unknown command: " + words.get(0)));
            } else {
                command.dispatch(player, words.subList(1, words.size())).join();
            }
        } else if (words.get(0).equals("use")) {
            BuilderCodec<? extends Interaction> codec = Interaction.CODEC.get(words.get(1));
            if (codec == null) {
                System.out.println("No interaction type " + words.get(1));
            } else {
                SimpleInstantInteraction interaction = (SimpleInstantInteraction) codec.create();
                CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
                InteractionContext context = new InteractionContext(ref, null, null, buffer);
                onWorld(() -> {
                    interaction.run(InteractionType.Secondary, context);
                    buffer.apply();
                });
            }
        } else if (words.get(0).equals("useblock")) {
            InteractionType type = words.size() > 2 ? InteractionType.valueOf(words.get(2)) : InteractionType.Secondary;
            CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
            InteractionContext context =
                    new InteractionContext(ref, new ItemStack(), new Item(words.get(1)), buffer);
            UseBlockEvent.Pre event = new UseBlockEvent.Pre(type, context);
            onWorld(() -> {
                plugin.getEntityStoreRegistry().getSystems().forEach(system -> system.dispatch(event, store, buffer));
                buffer.apply();
            });
        } else if (words.get(0).equals("wait")) {
            Thread.sleep((long) (Double.parseDouble(words.get(1)) * 1000));
        } else {
            System.out.println("Type /<command>, use <Type>, useblock <ItemId> [Primary|Secondary] or wait <seconds>");
        }
        onWorld(() -> { });
    }

    private void onWorld(Runnable task) {
        CompletableFuture.runAsync(task, world).join();
    }

    /** The player leaves, then the plugin is unloaded. */
    public void close() {
        plugin.getEventRegistry().dispatch(new PlayerDisconnectEvent(player));
        plugin.stop();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[log] %4$s %3$s: %5$s%6$s%n");
        HostRun host = new HostRun(new Transform(new Vector3d(12, 70, -8)));
        host.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!line.isBlank()) {
                host.handle(line);
            }
        }
        host.close();
        // The plugin's scheduler threads do not stop by themselves.
        System.exit(0);
    }
}
