/*
 * Exercises the morphing plugin end to end through a HostRun. Each test loads a host with a
 * respawn point, feeds it typed lines, then checks the player's chat messages, active effects,
 * movement settings, sent packets and position. The typed lines are slash commands, "use
 * <interaction>", "useblock <item> [use type]" and "wait <seconds>". The helpers read the effect
 * controller and movement manager components straight from the host's store, and log() captures a
 * named logger's messages. MorphCommand.getMorphs() and the UUID lookups on
 * EnableFlyingInteraction and BoostSpeedInteraction are static, so they outlive a single host and
 * any test that changes them restores them.
 */
package com.velrenia.morphing;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.math.vector.Vector3d;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.effect.ActiveEntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.velrenia.morphing.interactions.BoostSpeedInteraction;
import com.velrenia.morphing.interactions.EnableFlyingInteraction;
import com.velrenia.standin.HostRun;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the plugin through the host run: manifest, Main, setup, then typed lines. */
class MorphingPluginTest {

    /**
     * Default respawn point; teleport tests expect the player to land exactly here and to start
     * somewhere else.
     */
    private static final Vector3d HOME = new Vector3d(12, 70, -8);
    /**
     * Text of a freshly built MovementSettings; equal text in a packet or in the live settings
     * means the player was reset to default movement.
     */
    private static final String DEFAULT_SETTINGS = new MovementSettings().toString();
    /**
     * Text of the movement-states packet with flying off as the connection records it; its
     * presence shows flight was switched off on the client.
     */
    private static final String FLIGHT_OFF = "SetMovementStates[movementStates=SavedMovementStates[flying=false]]";

    /**
     * Lines run before this returns, so callers assert on their results at once; the respawn point
     * may be null (see the fallback test).
     */
    private static HostRun started(Transform respawnPoint, String... lines) throws Exception {
        HostRun host = new HostRun(respawnPoint);
        host.load();
        run(host, lines);
        return host;
    }

    private static HostRun started(String... lines) throws Exception {
        return started(new Transform(HOME), lines);
    }

    /**
     * Lines are handled strictly in the given order, which matters for sequences such as "/morph
     * pigeon" then "/morph normal".
     */
    private static void run(HostRun host, String... lines) throws Exception {
        for (String line : lines) {
            host.handle(line);
        }
    }

    private static ActiveEntityEffect[] active(HostRun host) {
        return host.store.getComponent(host.ref, EffectControllerComponent.getComponentType()).getAllActiveEntityEffects();
    }

    /**
     * Turns each active effect's index back into its asset id, giving e.g. "Potion_Morph_Wolf";
     * tests compare the result as an ordered list, so effect order counts.
     */
    private static List<String> effects(HostRun host) {
        return Arrays.stream(active(host))
                .map(effect -> EntityEffect.getAssetMap().getAsset(effect.getEntityEffectIndex()).getId()).toList();
    }

    /**
     * The live settings object of the player's movement manager, so its fields show the current
     * state without copying.
     */
    private static MovementSettings settings(HostRun host) {
        return host.store.getComponent(host.ref, MovementManager.getComponentType()).getSettings();
    }

    /** What the named logger logs from now on. */
    private static List<String> log(String name) {
        // publish runs on whichever thread logs, which need not be the test thread, so the list
        // must tolerate concurrent adds and reads.
        List<String> lines = new CopyOnWriteArrayList<>();
        // Only records logged after this call are captured.
        Logger.getLogger(name).addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                // getMessage is the raw, unformatted text, so tests match the exact string handed
                // to the logger.
                lines.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return lines;
    }

    @Test
    void loadingRegistersTheCommandTheInteractionsAndTheEventSystem() throws Exception {
        // The list is requested through the "potion" alias, so this also shows an alias reaches
        // the same command.
        HostRun host = started("/potion list");

        AbstractAsyncCommand morph = host.plugin.getCommandRegistry().getCommand("morph");
        assertInstanceOf(MorphCommand.class, morph);
        for (String alias : List.of("tf", "transform", "potion")) {
            assertSame(morph, host.plugin.getCommandRegistry().getCommand(alias));
        }
        assertEquals("=== NOT ENOUGH POTIONS - MORPHS ===", host.player.messages.get(0));
        for (String type : List.of("TeleportHome", "EnableFlying", "BoostSpeed", "BoostMining", "Lucky",
                "NightVision", "CleanseMorph", "RefreshDuration")) {
            // Each registered codec must create an instance whose class is named after the type
            // plus "Interaction", e.g. "BoostSpeed" gives BoostSpeedInteraction.
            assertEquals(type + "Interaction", Interaction.CODEC.get(type).create().getClass().getSimpleName());
        }
        assertTrue(host.plugin.getEntityStoreRegistry().getSystems().stream()
                .anyMatch(system -> system instanceof UseItemEventSystem));
    }

    @Test
    void morphIntoAWalkingCreatureInAnyCase() throws Exception {
        // Mixed-case "Wolf" still matches: the message shows WOLF and the effect id
        // Potion_Morph_Wolf, added for 60 seconds.
        HostRun host = started("/morph Wolf");

        assertEquals(List.of("Morphing into: WOLF"), host.player.messages);
        assertEquals(List.of("Potion_Morph_Wolf"), effects(host));
        assertEquals(60.0f, active(host)[0].getDuration());
        assertFalse(settings(host).canFly);
    }

    @Test
    void morphIntoAFlyingCreatureTurnsFlightOn() throws Exception {
        // Run through the "transform" alias; the first packet sent must already carry canFly=true.
        HostRun host = started("/transform dragon_void");

        assertEquals(List.of("Potion_Morph_Dragon_Void"), effects(host));
        assertTrue(host.player.messages.get(0).startsWith("Morphing into: DRAGON_VOID (Flight enabled!"));
        MovementSettings settings = settings(host);
        assertTrue(settings.canFly);
        assertEquals(12.0f, settings.horizontalFlySpeed);
        assertEquals(8.0f, settings.verticalFlySpeed);
        assertTrue(host.connection.packets.get(0).startsWith("MovementSettings[canFly=true"));
    }

    @Test
    void morphNormalClearsEffectsAndFlight() throws Exception {
        HostRun host = started("/morph pigeon", "/morph normal");

        assertEquals(List.of(), effects(host));
        assertFalse(settings(host).canFly);
        // The second packet sent, the one from "/morph normal", must equal default settings.
        assertEquals(DEFAULT_SETTINGS, host.connection.packets.get(1));
        assertEquals("Returning to your normal form!", host.player.messages.get(1));
    }

    @Test
    void listNamesEveryCreatureMorphAccepts() throws Exception {
        HostRun host = started("/morph list");

        for (String creature : MorphCommand.getMorphs().keySet()) {
            // The trailing space keeps one creature name from matching only as the prefix of a
            // longer one.
            assertTrue(host.player.messages.stream().anyMatch(line -> line.startsWith("/morph " + creature + " ")),
                    creature);
        }
    }

    @Test
    void unknownMissingAndAssetlessCreatures() throws Exception {
        // A name in the shared map with no effect asset behind it; it is removed in finally so
        // later tests never see it.
        MorphCommand.getMorphs().put("ghost", "Potion_Morph_Ghost");
        try {
            // Three failures in order: an unknown name, no argument (the usage text), and a known
            // name whose effect cannot be found. None may leave an effect behind.
            HostRun host = started("/tf griffin", "/morph", "/morph ghost");

            assertEquals(List.of("Creature not found! Use /morph list",
                    "Usage: /morph <creature> - Transform into different creatures!",
                    "Error: Effect not found: Potion_Morph_Ghost"), host.player.messages);
            assertEquals(List.of(), effects(host));
        } finally {
            MorphCommand.getMorphs().remove("ghost");
        }
    }

    @Test
    void teleportHomeMovesToTheRespawnPointAfterItsDelay() throws Exception {
        HostRun host = started("use TeleportHome");
        // The move is delayed, so right after use only the departure effect is active and the
        // player is not yet home.
        assertNotEquals(HOME, host.player.getPosition());
        assertEquals(List.of("Teleport_Departure"), effects(host));

        run(host, "wait 1.5");
        assertEquals(HOME, host.player.getPosition());
        assertEquals(List.of("Teleport_Departure", "Teleport_Arrival"), effects(host));
    }

    @Test
    void teleportHomeWithoutRespawnPointGoesToTheFallback() throws Exception {
        // The cast selects the Transform overload; a bare null would also fit started(String...)
        // and the call would be ambiguous.
        HostRun host = started((Transform) null, "use TeleportHome", "wait 1.5");

        assertEquals(new Vector3d(0, 100, 0), host.player.getPosition());
    }

    @Test
    void enableFlyingTurnsFlightOn() throws Exception {
        HostRun host = started("use EnableFlying");

        assertTrue(settings(host).canFly);
        assertTrue(host.connection.packets.get(0).startsWith("MovementSettings[canFly=true"));
        // Flight is also tracked per player UUID in a static lookup, checked here beside the
        // settings.
        assertTrue(EnableFlyingInteraction.hasActiveFlight(host.player.getUuid()));
    }

    @Test
    void boostSpeedRaisesTheSpeedSettings() throws Exception {
        HostRun host = started("use BoostSpeed");

        MovementSettings settings = settings(host);
        assertEquals(7.5f, settings.baseSpeed);
        assertEquals(1.5f, settings.maxSpeedMultiplier);
        assertEquals(1.3f, settings.forwardRunSpeedMultiplier);
        assertEquals(1.5f, settings.forwardSprintSpeedMultiplier);
        // The first packet equals the whole current settings text, so the boosted values are sent
        // at once.
        assertEquals(settings.toString(), host.connection.packets.get(0));
        assertTrue(BoostSpeedInteraction.hasActiveSpeedBoost(host.player.getUuid()));
    }

    @Test
    void cleanseClearsEffectsAndResetsFlightAndSpeed() throws Exception {
        // Morph, flight and speed are all set up first so the cleanse has an effect, a flight and
        // a speed boost to undo.
        HostRun host = started("/morph wolf", "use EnableFlying", "use BoostSpeed", "use CleanseMorph");

        assertEquals(List.of(), effects(host));
        assertEquals(DEFAULT_SETTINGS, settings(host).toString());
        assertTrue(host.connection.packets.contains(FLIGHT_OFF));
        assertFalse(EnableFlyingInteraction.hasActiveFlight(host.player.getUuid()));
        assertFalse(BoostSpeedInteraction.hasActiveSpeedBoost(host.player.getUuid()));
    }

    @Test
    void refreshReAddsEveryEffectForSixtySecondsAndRestartsTimers() throws Exception {
        // Two morphs and a teleport give three effects of different origins; refresh must keep
        // their order and reset each to 60 seconds.
        HostRun host = started("/morph wolf", "/morph dragon_fire", "use TeleportHome", "use RefreshDuration");

        assertEquals(List.of("Potion_Morph_Wolf", "Potion_Morph_Dragon_Fire", "Teleport_Departure"), effects(host));
        for (ActiveEntityEffect effect : active(host)) {
            assertEquals(60.0f, effect.getDuration());
        }
        // Both per-player trackers must report active after the refresh.
        assertTrue(BoostSpeedInteraction.hasActiveSpeedBoost(host.player.getUuid()));
        assertTrue(EnableFlyingInteraction.hasActiveFlight(host.player.getUuid()));
    }

    @Test
    void cleanseAndRefreshWithNothingActiveSkip() throws Exception {
        HostRun host = started();
        // Handlers are attached after loading so only messages from the two uses below are
        // captured.
        List<String> cleanse = log("CleanseMorphInteraction");
        List<String> refresh = log("RefreshDurationInteraction");

        run(host, "use CleanseMorph", "use RefreshDuration");

        assertTrue(cleanse.contains("[CleanseMorph] No active effects or timers to cleanse, skipping"));
        assertTrue(refresh.contains("[RefreshDuration] No active effects to refresh"));
        // With nothing active, neither ability may send a packet.
        assertEquals(List.of(), host.connection.packets);
        assertFalse(BoostSpeedInteraction.hasActiveSpeedBoost(host.player.getUuid()));
    }

    @Test
    void logOnlyAbilitiesLogAndLeaveThePlayerAsItWas() throws Exception {
        HostRun host = started("/morph wolf");
        Map<String, List<String>> logs = Map.of("BoostMining", log("BoostMiningInteraction"),
                "Lucky", log("LuckyInteraction"), "NightVision", log("NightVisionInteraction"));
        // Snapshot of effects, settings and position taken after the morph, compared as one string
        // after the three uses.
        String before = effects(host) + " " + settings(host) + " " + host.player.getPosition();

        run(host, "use BoostMining", "use Lucky", "use NightVision");

        logs.forEach((type, lines) -> assertEquals(List.of("[" + type + "] === INTERACTION TRIGGERED! ==="), lines));
        assertEquals(before, effects(host) + " " + settings(host) + " " + host.player.getPosition());
        // The only message is the one from "/morph wolf"; the three abilities add none.
        assertEquals(1, host.player.messages.size());
        assertEquals(0, host.connection.packets.size());
    }

    @Test
    void homewardPotionOnABlockTeleportsHome() throws Exception {
        // Unlike the TeleportHome interaction, this block use moves the player home with no wait.
        HostRun host = started("useblock Potion_Teleport_Home");

        assertEquals(List.of("Teleporting home..."), host.player.messages);
        assertEquals(HOME, host.player.getPosition());
    }

    @Test
    void homewardPotionIgnoresOtherItemsPrimaryUseAndTheCooldown() throws Exception {
        // Another item and a Primary use must both do nothing.
        HostRun host = started("useblock Some_Other_Item", "useblock Potion_Teleport_Home Primary");
        assertEquals(List.of(), host.player.messages);
        assertNotEquals(HOME, host.player.getPosition());

        // Two uses in a row with no use type named: only the first teleports, the second falls
        // within the cooldown.
        run(host, "useblock Potion_Teleport_Home", "useblock Potion_Teleport_Home");
        assertEquals(List.of("Teleporting home..."), host.player.messages);
    }

    /** Every 60-second timer, waited out once. */
    @Test
    void timersEndFlightAndSpeedUnlessThePlayerLeftOrWentBackToNormal() throws Exception {
        // One host per case: a player who left with a flying morph, one who went back to normal,
        // and one with both flight and speed timers.
        HostRun left = started("/morph dragon_fire");
        left.close();
        HostRun normal = started("/morph pigeon", "/morph normal");
        HostRun flying = started("/morph pigeon", "use EnableFlying", "use BoostSpeed");
        // Cleared so the checks below count only packets sent as the timers run out.
        flying.connection.packets.clear();

        run(flying, "wait 59");
        // The world is kept busy across the 60 s mark: the timers wait for it to change the player.
        Semaphore worldBusy = new Semaphore(0);
        CompletableFuture<Boolean> canFlyWhileWorldBusy = CompletableFuture.supplyAsync(() -> {
            worldBusy.acquireUninterruptibly();
            return settings(flying).canFly;
        }, flying.world);
        Thread.sleep(2000);
        worldBusy.release();
        // canFly still true while the world was held shows the expired timers had not changed the
        // player outside the world's executor; the 0.5 s wait then lets their queued work run.
        assertTrue(canFlyWhileWorldBusy.join());
        run(flying, "wait 0.5");

        assertTrue(flying.player.messages.contains("Flight effect has worn off!"));
        assertEquals(3, flying.connection.packets.stream().filter(DEFAULT_SETTINGS::equals).count());
        assertTrue(flying.connection.packets.contains(FLIGHT_OFF));
        assertFalse(settings(flying).canFly);
        assertFalse(EnableFlyingInteraction.hasActiveFlight(flying.player.getUuid()));
        assertFalse(BoostSpeedInteraction.hasActiveSpeedBoost(flying.player.getUuid()));
        // The player who left and the one who went back to normal must get no worn-off message
        // from their timers.
        assertFalse(left.player.messages.contains("Flight effect has worn off!"));
        assertFalse(normal.player.messages.contains("Flight effect has worn off!"));
    }
}
