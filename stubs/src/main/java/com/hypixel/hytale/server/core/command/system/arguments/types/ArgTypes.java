// Stand-in for the game server's API: how typed words become argument values.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {

    public static final Function<String, String> STRING = Function.identity();

    private ArgTypes() {
    }
}
