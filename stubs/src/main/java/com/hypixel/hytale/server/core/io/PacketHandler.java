// Stand-in for the game server's API: a player's connection; prints and keeps each packet written to it.
package com.hypixel.hytale.server.core.io;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PacketHandler {

    public final List<String> packets = new CopyOnWriteArrayList<>();

    public void write(Object packet) {
        packets.add(packet.toString());
        System.out.println("[packet] " + packet);
    }
}
