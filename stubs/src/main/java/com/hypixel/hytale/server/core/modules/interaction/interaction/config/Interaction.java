// Stand-in for the game server's API: an interaction that items fire, selected by its type name.
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.CodecMap;

public abstract class Interaction {

    public static final CodecMap<Interaction> CODEC = new CodecMap<>();
}
