// Stand-in for the game server's API: the map from type names to the codecs registered under them.
package com.hypixel.hytale.codec.builder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CodecMap<T> {

    private final Map<String, BuilderCodec<? extends T>> codecs = new ConcurrentHashMap<>();

    public void register(String name, Class<? extends T> type, BuilderCodec<? extends T> codec) {
        codecs.put(name, codec);
    }

    public BuilderCodec<? extends T> get(String name) {
        return codecs.get(name);
    }
}
