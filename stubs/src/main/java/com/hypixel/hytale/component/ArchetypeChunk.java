// Stand-in for the game server's API: the group of entities a system is run on.
package com.hypixel.hytale.component;

public class ArchetypeChunk<S> {
}
