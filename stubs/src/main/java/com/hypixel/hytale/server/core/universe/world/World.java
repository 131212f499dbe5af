// Stand-in for the game server's API: a world; its tasks run one after another on its own thread.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.math.vector.Transform;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class World implements Executor {

    private final String name;
    private final Transform respawnPoint;
    private final ExecutorService thread;

    public World(String name, Transform respawnPoint) {
        this.name = name;
        this.respawnPoint = respawnPoint;
        this.thread = Executors.newSingleThreadExecutor(task -> {
            Thread t = new Thread(task, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() {
        return name;
    }

    public Transform getRespawnPoint() {
        return respawnPoint;
    }

    @Override
    public void execute(Runnable task) {
        thread.execute(task);
    }
}
